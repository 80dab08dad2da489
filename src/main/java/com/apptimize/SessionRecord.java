/*
 * A Session subclass that also remembers the client name and version, the fetch time and a flush
 * flag, and round-trips all of it through JSON. getFingerprint compares records by whom the config
 * was fetched for. getChecksum compares them by the config's serialized content. Together they let
 * callers tell whether a saved record still applies and whether its config changed.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The saved config of a session (a Session root), with the client it was fetched for; kept by SessionStore.
class SessionRecord extends Session {
    private final String clientName;
    private final String clientVersion;
    private final long time;
    private final boolean flushTracks;

    SessionRecord(String id, String appKey, String sessionId, String clientName, String clientVersion, ConfigNode config,
                  Set<Long> trackedExperiments, Set<Long> trackedCodeBlocks, long time, boolean flushTracks) {
        // Null tracked sets become fresh empty sets, and time is passed as both of Session's time
        // arguments.
        super(id, appKey, sessionId, time, time, config,
                trackedExperiments == null ? new HashSet<Long>() : trackedExperiments,
                trackedCodeBlocks == null ? new HashSet<Long>() : trackedCodeBlocks, clientVersion, flushTracks);
        this.clientName = clientName;
        this.clientVersion = clientVersion;
        this.time = time;
        this.flushTracks = flushTracks;
    }

    boolean shouldFlushTracks() {
        return flushTracks;
    }

    Set<Long> getTrackedExperiments() {
        return getEventIds();
    }

    Set<Long> getTrackedCodeBlocks() {
        return getEventIdsCopy();
    }

    long getTime() {
        return time;
    }

    // Who the config was fetched for: app key and client.
    Object getFingerprint() {
        // List equality compares element by element, nulls included. Two records therefore match
        // when app key, client name and client version are all equal.
        return Arrays.asList(getAppKey(), clientName, clientVersion);
    }

    // The config's content.
    Object getChecksum() {
        try {
            // Any failure while serializing gives null, the same as having no config. Two records
            // whose configs both fail to serialize thus report equal checksums.
            return getConfig() == null ? null : getConfig().toJson().toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("id", getName());
        json.put("appKey", getAppKey());
        json.put("sessionId", getSessionId());
        json.put("clientName", clientName);
        json.put("clientVersion", clientVersion);
        // JSONObject.NULL keeps the config key present when there is no config, and fromJson's
        // optJSONObject reads it back as null.
        json.put("config", getConfig() == null ? JSONObject.NULL : getConfig().toJson());
        json.put("trackedExperiments", new JSONArray(getTrackedExperiments()));
        json.put("trackedCodeBlocks", new JSONArray(getTrackedCodeBlocks()));
        json.put("time", time);
        json.put("flushTracks", flushTracks);
        return json;
    }

    public static SessionRecord fromJson(JSONObject json, AppConfig config) throws JSONException {
        final JSONObject node = json.optJSONObject("config");
        // Missing strings become null, a missing time becomes 0 and a missing flag becomes false,
        // which are the optLong and optBoolean defaults.
        return new SessionRecord(json.optString("id", null), json.optString("appKey", null), json.optString("sessionId", null),
                json.optString("clientName", null), json.optString("clientVersion", null),
                node == null ? null : ConfigNode.fromJson(node, config),
                longs(json.optJSONArray("trackedExperiments")), longs(json.optJSONArray("trackedCodeBlocks")),
                json.optLong("time"), json.optBoolean("flushTracks"));
    }

    private static Set<Long> longs(JSONArray array) throws JSONException {
        final Set<Long> result = new HashSet<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // getLong throws JSONException for an element that cannot be read as a number, failing
            // the whole record. A missing array gives an empty set.
            result.add(array.getLong(i));
        }
        return result;
    }
}
