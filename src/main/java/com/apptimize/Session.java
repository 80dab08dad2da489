/*
 * Holds one parsed session record: name, keys, time span, a ConfigNode and two event ID sets.
 * fromJson builds it from JSON, reading times through the AppConfig clock, and toJson writes it
 * back, both using entries of a string table decoded in the static initializer. withTimes and
 * withEventIds derive copies that differ in time span or event sets. When Flags.enabled is on,
 * parsing drops the session ID and keeps at most one ID per set.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    /**
     * Entries are referenced only by fixed index; fromJson and toJson read different indices of
     * the table.
     */
    private static final String[] LOOKUP_KEYS;
    private final String name;
    private final String appKey;
    private final String sessionId;
    private final long startTime;
    private final long endTime;
    private final ConfigNode config;
    private final Set<Long> eventIds;
    private final Set<Long> eventIdsCopy;
    private final String clientVersion;
    /**
     * Set false by fromJson and withEventIds and true by withTimes; toJson does not write it.
     */
    private final Boolean flag;
    private static final String TAG;

    // Lookup keys are stored XOR-encoded and decoded once when the class loads.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = decode(encoded[index]);
        }
        LOOKUP_KEYS = decoded;
        TAG = Session.class.getSimpleName();
    }

    /**
     * XORs each char with a mask that cycles over five values by index mod 5, e.g. index 7 gives 7
     * % 5 = 2 and so mask 6; interning lets equal keys share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 63;
                    break;
                case 1:
                    mask = 70;
                    break;
                case 2:
                    mask = 6;
                    break;
                case 3:
                    mask = 83;
                    break;
                default:
                    mask = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

    public Session(String name, String appKey, String sessionId, long startTime, long endTime, ConfigNode config, Set<Long> eventIds, Set<Long> eventIdsCopy, String clientVersion, Boolean flag) {
        this.name = name;
        this.appKey = appKey;
        this.sessionId = sessionId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.config = config;
        this.eventIds = eventIds;
        this.eventIdsCopy = eventIdsCopy;
        this.clientVersion = clientVersion;
        this.flag = flag;
    }

    public static Session fromJson(JSONObject json, AppConfig cfg) throws JSONException {
        boolean isRunning = Flags.enabled;
        String sessionId = null;
        // The presence check, null check and read use table entries 10, 22 and 12; with
        // Flags.enabled the ID is then discarded, leaving it null as when the key is absent.
        if (json.has(LOOKUP_KEYS[10]) && !json.isNull(LOOKUP_KEYS[22])) {
            sessionId = json.getString(LOOKUP_KEYS[12]);
            if (isRunning) {
                sessionId = null;
            }
        }
        // optLong yields 0 for a missing key, so an absent gap takes the else branch, where the
        // stored time is passed through adjust with the offset entry; a nonzero gap replaces it
        // with the clock's now, adjusted only when Flags.enabled.
        Long gap = json.optLong(LOOKUP_KEYS[21]);
        long time = json.optLong(LOOKUP_KEYS[15]);
        if (gap.longValue() != 0L) {
            time = cfg.getClock().now();
            if (isRunning) {
                time = cfg.getClock().adjust(time, json.optLong(LOOKUP_KEYS[14]));
            }
        } else {
            time = cfg.getClock().adjust(time, json.optLong(LOOKUP_KEYS[14]));
        }
        // The end time is the clock's currentTime at parse, not a stored value; the client version
        // falls back to another table entry when absent.
        return new Session(json.getString(LOOKUP_KEYS[11]), json.optString(LOOKUP_KEYS[17]), sessionId, time, cfg.getClock().currentTime(), ConfigNode.fromJson(json.getJSONObject(LOOKUP_KEYS[19]), cfg), parseLongSet(json, LOOKUP_KEYS[20]), parseLongSet(json, LOOKUP_KEYS[13]), json.optString(LOOKUP_KEYS[16], LOOKUP_KEYS[18]), false);
    }

    /**
     * A missing array gives an empty set; with Flags.enabled the loop breaks after the first
     * element. Any JSONException, such as a non-numeric element, is logged and yields an empty
     * set, dropping values already added.
     */
    private static Set<Long> parseLongSet(JSONObject json, String array) {
        boolean isRunning = Flags.enabled;
        try {
            Set<Long> result = new HashSet<>();
            JSONArray values = json.optJSONArray(array);
            if (values != null) {
                for (int i = 0; i < values.length(); i++) {
                    result.add(values.getLong(i));
                    if (!isRunning) {
                        continue;
                    }
                    break;
                }
            }
            return result;
        } catch (JSONException e) {
            ApptimizeLogger.warning(TAG, LOOKUP_KEYS[0] + e.toString());
            return new HashSet<>();
        }
    }

    /**
     * Copy this session with a new start and end time.
     * @param startTime the copied session's start time
     * @param endTime the copied session's end time
     * @return the new Session instance with the specified time interval.
     */
    public Session withTimes(long startTime, long endTime) {
        // Passes the original event ID sets rather than copies, so changes through either session
        // show in both.
        return new Session(this.name, this.appKey, this.sessionId, startTime, endTime, this.config, this.eventIds, this.eventIdsCopy, this.clientVersion, true);
    }

    /**
     * Copy this session with a new set of event IDs.
     * @param eventIdsCopy the copied session's event ID set
     * @return the new Session instance with the specified event IDs.
     */
    public Session withEventIds(Set<Long> eventIdsCopy) {
        // Both sets are copied into fresh HashSets, so later changes to the argument or this
        // session's set don't reach the copy.
        return new Session(this.name, this.appKey, this.sessionId, this.startTime, this.endTime, this.config, new HashSet<>(this.eventIds), new HashSet<>(eventIdsCopy), this.clientVersion, false);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(LOOKUP_KEYS[4], this.name);
        json.put(LOOKUP_KEYS[3], this.appKey);
        // A null ID is written as JSONObject.NULL, keeping the key present with an explicit null
        // value.
        json.put(LOOKUP_KEYS[9], this.sessionId == null ? JSONObject.NULL : this.sessionId);
        json.put(LOOKUP_KEYS[2], this.startTime);
        json.put(LOOKUP_KEYS[7], this.endTime);
        json.put(LOOKUP_KEYS[6], this.config.toJson());
        json.put(LOOKUP_KEYS[1], new JSONArray(this.eventIds));
        json.put(LOOKUP_KEYS[5], new JSONArray(this.eventIdsCopy));
        json.put(LOOKUP_KEYS[8], this.clientVersion);
        return json;
    }

    public String getName() {
        return this.name;
    }

    public String getAppKey() {
        return this.appKey;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public ConfigNode getConfig() {
        return this.config;
    }

    public Set<Long> getEventIds() {
        return this.eventIds;
    }

    public Set<Long> getEventIdsCopy() {
        return this.eventIdsCopy;
    }

    public String getClientVersion() {
        return this.clientVersion;
    }

    public Boolean getFlag() {
        return this.flag;
    }
}
