package com.apptimize;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader {
    private static final String TAG;
    private static final String[] STRINGS;
    private final Scheduler dispatcher;
    private Heartbeat sender;
    private final Backoff backoff;
    private final HttpConnector connector;
    private final Properties properties;
    private final OptionsProvider optionsProvider;
    private final AppConfig settings;
    private final String appKey;
    private final String endpoint;
    SessionState listener;

    public EventUploader(final String endpoint, final String appKey, final HttpConnector connector, final OptionsProvider optionsProvider, final Properties properties, final AppConfig settings) {
        this.backoff = new Backoff();
        this.listener = null;
        this.endpoint = endpoint;
        this.appKey = appKey;
        this.connector = connector;
        this.optionsProvider = optionsProvider;
        this.settings = settings;
        this.properties = properties;
        try {
            this.sender = new HeartbeatBuilder(this).register(EventUploader.STRINGS[6], EventUploader.class.getDeclaredMethod("")).register(EventUploader.STRINGS[5], EventUploader.class.getDeclaredMethod("")).build(settings.getScheduler());
        }
        catch (NoSuchMethodException t) {
            ApptimizeLogger.errorRemoteThrowable(EventUploader.TAG, EventUploader.STRINGS[4], t);
        }
        this.dispatcher = settings.getSchedulerFactory().create(new EnvironmentCheckTask(this, settings));
    }

    public void setListener(final SessionState listener) {
        this.listener = listener;
    }

    public void flush() {
        this.dispatcher.runNow();
    }

    public void resume() {
        this.backoff.reset();
        this.dispatcher.schedule(this.computeDelay());
        if (this.sender != null) this.sender.fire(EventUploader.STRINGS[15]); // null: its hidden method names found nothing
    }

    public void suspend() {
        this.dispatcher.schedule(this.computeDelay());
        if (this.sender != null) this.sender.fire(EventUploader.STRINGS[23]);
    }

    private static String buildRequestBody(final List<JSONObject> events, final String endpoint, final String appKey, final AppConfig configContext) throws JSONException {
        final int loopFlag = HttpConnector.loopFlag;
        final StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < events.size()) {
            final String groupKey = DebugFlags.groupKey(events.get(i));
            int n = i + 1;
            // consecutive events with the same group key go into one request object
            while (n < events.size() && (ObjectUtils.equal(groupKey, DebugFlags.groupKey(events.get(n))) || loopFlag != 0)) {
                ++n;
                if (loopFlag != 0) {
                    break;
                }
            }
            final List<JSONObject> subList = events.subList(i, n);
            stripRepeatedFields(subList);
            DebugFlags.prepare(subList);
            final JSONObject request = new JSONObject().put(EventUploader.STRINGS[3], EventUploader.STRINGS[2]).put(EventUploader.STRINGS[0], 4).put("", endpoint).put("", configContext.getClientInfo().getId()).put("", appKey);
            if (groupKey != null) {
                request.put("", groupKey);
            }
            request.put("", new JSONArray(subList)).put("", EventUploader.STRINGS[1] + ObjectUtils.identifier());
            sb.append(request.toString());
            i = n;
            if (loopFlag != 0) {
                break;
            }
        }
        return sb.toString();
    }

    public HttpURLConnection sendRequest(final List<String> baseUrls, final List<JSONObject> events) {
        final String requestBody;
        try {
            requestBody = buildRequestBody(events, this.endpoint, this.appKey, this.settings);
        }
        catch (JSONException t) {
            ApptimizeLogger.errorRemoteThrowable(EventUploader.TAG, EventUploader.STRINGS[7], t);
            return null;
        }
        final HttpURLConnection connection = tryEndpoints(this.connector, baseUrls, requestBody, this.backoff);
        if (connection == null) {
            ApptimizeLogger.warningRemote(EventUploader.TAG, EventUploader.STRINGS[8]);
            this.dispatcher.schedule(this.computeDelay());
            return null;
        }
        return connection;
    }

    // blanks a nested object that equals the one in the previous event
    private static void stripRepeatedFields(final List<JSONObject> events) throws JSONException {
        final int loopFlag = HttpConnector.loopFlag;
        JSONObject lastFirst = null;
        JSONObject lastSecond = null;
        JSONObject lastThird = null;
        for (final JSONObject jsonObject : events) {
            final JSONObject first = jsonObject.optJSONObject(EventUploader.STRINGS[10]);
            if (sameJson(lastFirst, first)) {
                jsonObject.put(EventUploader.STRINGS[14], (Object)null);
                if (loopFlag != 0) {
                    lastFirst = first;
                }
            }
            else {
                lastFirst = first;
            }
            final JSONObject second = jsonObject.optJSONObject(EventUploader.STRINGS[11]);
            if (sameJson(lastSecond, second)) {
                jsonObject.put(EventUploader.STRINGS[12], (Object)null);
                if (loopFlag != 0) {
                    lastSecond = second;
                }
            }
            else {
                lastSecond = second;
            }
            final JSONObject third = jsonObject.optJSONObject(EventUploader.STRINGS[13]);
            if (sameJson(lastThird, third)) {
                jsonObject.put(EventUploader.STRINGS[9], (Object)null);
                if (loopFlag != 0) {
                    lastThird = third;
                }
            }
            else {
                lastThird = third;
            }
            if (loopFlag != 0) {
                break;
            }
        }
    }

    private static boolean sameJson(final JSONObject first, final JSONObject second) {
        final int loopFlag = HttpConnector.loopFlag;
        if (first == second) {
            return true;
        }
        if (first != null && second != null) {
            if (first.length() != second.length()) {
                return false;
            }
            final Iterator keys = first.keys();
            while (keys.hasNext()) {
                final String key = (String)keys.next();
                final String value = first.optString(key);
                final String otherValue = second.optString(key);
                if (value == null || otherValue == null) {
                    return false;
                }
                if (!value.equals(otherValue)) {
                    return false;
                }
                if (loopFlag != 0) {
                    break;
                }
            }
            return true;
        }
        return false;
    }

    private static HttpURLConnection tryEndpoints(final HttpConnector connector, final List<String> baseUrls, final String body, final Backoff backoff) {
        final int loopFlag = HttpConnector.loopFlag;
        final ArrayList<String> shuffled = new ArrayList<String>(baseUrls);
        Collections.shuffle(shuffled);
        for (final String baseUrl : shuffled) {
            final String url = baseUrl + EventUploader.STRINGS[20];
            ApptimizeLogger.debugRemote(EventUploader.TAG, EventUploader.STRINGS[18]);
            ApptimizeLogger.debugRemote(EventUploader.TAG, EventUploader.STRINGS[22] + url + EventUploader.STRINGS[21] + body);
            final HttpURLConnection connection = connector.send(url, body, backoff);
            if (connection != null) {
                ApptimizeLogger.infoRemote(EventUploader.TAG, EventUploader.STRINGS[16]);
                return connection;
            }
            ApptimizeLogger.infoRemote(EventUploader.TAG, EventUploader.STRINGS[19] + url);
            if (loopFlag != 0) {
                break;
            }
        }
        ApptimizeLogger.warningRemote(EventUploader.TAG, EventUploader.STRINGS[17]);
        return null;
    }

    private long computeDelay() {
        final ConfigOptions options = this.optionsProvider.getOptions();
        this.backoff.configure(options.getBaseDelay(), options.getMaxDelay());
        long delay = options.getBaseDelay();
        try {
            final Long override = PropertyReader.readDelay(this.properties);
            if (override != null) {
                delay = override;
            }
        }
        catch (PropertyException ex) {
            // keep the configured delay
        }
        return this.backoff.nextDelay(delay);
    }

    static {
        final String[] strings = new String[24];
        int index = 0;
        String source = "";
        int state = -1;
        nextString:
        while (true) {
            final char[] charArray = source.toCharArray();
            final int length = charArray.length;
            int pos = 0;
            boolean decodeFirst = length == 1;
            while (decodeFirst || pos < length) {
                decodeFirst = false;
                final char ch = charArray[pos];
                char key;
                switch (pos % 5) {
                    case 0: {
                        key = '[';
                        break;
                    }
                    case 1: {
                        key = '\u0017';
                        break;
                    }
                    case 2: {
                        key = '\u0001';
                        break;
                    }
                    case 3: {
                        key = '\u0017';
                        break;
                    }
                    default: {
                        key = 'l';
                        break;
                    }
                }
                charArray[pos] = (char)(ch ^ key);
                ++pos;
            }
            final String decoded = new String(charArray).intern();
            switch (state) {
                case 22: {
                    strings[index] = decoded;
                    STRINGS = strings;
                    TAG = EventUploader.class.getSimpleName();
                    break nextString;
                }
                default: {
                    strings[index] = decoded;
                    index = 1;
                    source = "";
                    state = 0;
                    continue nextString;
                }
                case 0: {
                    strings[index] = decoded;
                    index = 2;
                    source = "";
                    state = 1;
                    continue nextString;
                }
                case 1: {
                    strings[index] = decoded;
                    index = 3;
                    source = "";
                    state = 2;
                    continue nextString;
                }
                case 2: {
                    strings[index] = decoded;
                    index = 4;
                    source = "";
                    state = 3;
                    continue nextString;
                }
                case 3: {
                    strings[index] = decoded;
                    index = 5;
                    source = "";
                    state = 4;
                    continue nextString;
                }
                case 4: {
                    strings[index] = decoded;
                    index = 6;
                    source = "";
                    state = 5;
                    continue nextString;
                }
                case 5: {
                    strings[index] = decoded;
                    index = 7;
                    source = "";
                    state = 6;
                    continue nextString;
                }
                case 6: {
                    strings[index] = decoded;
                    index = 8;
                    source = "";
                    state = 7;
                    continue nextString;
                }
                case 7: {
                    strings[index] = decoded;
                    index = 9;
                    source = "";
                    state = 8;
                    continue nextString;
                }
                case 8: {
                    strings[index] = decoded;
                    index = 10;
                    source = "";
                    state = 9;
                    continue nextString;
                }
                case 9: {
                    strings[index] = decoded;
                    index = 11;
                    source = "";
                    state = 10;
                    continue nextString;
                }
                case 10: {
                    strings[index] = decoded;
                    index = 12;
                    source = "";
                    state = 11;
                    continue nextString;
                }
                case 11: {
                    strings[index] = decoded;
                    index = 13;
                    source = "";
                    state = 12;
                    continue nextString;
                }
                case 12: {
                    strings[index] = decoded;
                    index = 14;
                    source = "";
                    state = 13;
                    continue nextString;
                }
                case 13: {
                    strings[index] = decoded;
                    index = 15;
                    source = "";
                    state = 14;
                    continue nextString;
                }
                case 14: {
                    strings[index] = decoded;
                    index = 16;
                    source = "";
                    state = 15;
                    continue nextString;
                }
                case 15: {
                    strings[index] = decoded;
                    index = 17;
                    source = "";
                    state = 16;
                    continue nextString;
                }
                case 16: {
                    strings[index] = decoded;
                    index = 18;
                    source = "";
                    state = 17;
                    continue nextString;
                }
                case 17: {
                    strings[index] = decoded;
                    index = 19;
                    source = "";
                    state = 18;
                    continue nextString;
                }
                case 18: {
                    strings[index] = decoded;
                    index = 20;
                    source = "";
                    state = 19;
                    continue nextString;
                }
                case 19: {
                    strings[index] = decoded;
                    index = 21;
                    source = "";
                    state = 20;
                    continue nextString;
                }
                case 20: {
                    strings[index] = decoded;
                    index = 22;
                    source = "";
                    state = 21;
                    continue nextString;
                }
                case 21: {
                    strings[index] = decoded;
                    index = 23;
                    source = "";
                    state = 22;
                    continue nextString;
                }
            }
        }
    }
}
