/*
 * Runs a sync session with a remote service: it turns a transport Manager on or off from lifecycle
 * flags, dispatches incoming JSON commands by type, and builds outgoing JSON messages. The
 * transport is started only through tryActivate, and only when the controller is not shut down,
 * not suspended, not in the background and enabled; a change the other way calls flush, which
 * stops it. Incoming commands go to the session state, the config repository, the heartbeat or a
 * registered CommandListener. Outgoing commands either go straight out through send or pass
 * through enqueue, which buffers them until a pause command arrives and drains them. The flag
 * setters synchronize on the instance.
 */
package com.apptimize;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncController implements ApptimizeListener{
    static int loopFlag = 0;
    final String appKey, sdkVersion, appName;
    private final DataRepository sessionState;

    /**
     * Set to the construction time; syncTime compares against it but does not replace it.
     */
    final AtomicReference<Date> sessionStartTime = new AtomicReference<Date>(new Date());
    final SyncedObject syncedObject;
    final private Heartbeat heartbeat;
    final Manager transport;
    private  final ConfigRepository configRepository;
    private  final String userId;
    private boolean verbose;
    /**
     * Holds up to ten commands queued by enqueue before the first pause command; drainQueue
     * empties it.
     */
    private final CircularBuffer<JSONObject> pendingQueue = new CircularBuffer<JSONObject>(10);
    CommandListener listener;
    private boolean paused = false;
    /**
     * Starts true, so tryActivate does nothing until setBackground(false) is called.
     */
    private boolean inBackground = true;
    private boolean shutdownRequested = false;
    /**
     * Ensures the startup logging in tryActivate happens only on the first successful activation.
     */
    private boolean initialized = false;
    private boolean enabled;
    private boolean suspended;
    static final String TAG = SyncController.class.getSimpleName();
    AppConfig config;
    /**
     * Filled once by the static block; log text, JSON keys and command types are looked up by
     * index throughout the class.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        STRINGS = new String[encoded.length];
        // Each decoded entry keeps its index, so the numbers used in the code refer to the same
        // positions as in the stored array.
        for (int index = 0; index < encoded.length; index++) {
            STRINGS[index] = decode(encoded[index]);
        }
    }

    /**
     * Removes the XOR mask from a stored string.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            // The mask cycles with period five by character position, for example index 7 gives 7
            // % 5 = 2 and mask 50; XOR with the same mask twice restores the input.
            switch (index % 5) {
                case 0:
                    mask = 14;
                    break;
                case 1:
                    mask = 106;
                    break;
                case 2:
                    mask = 50;
                    break;
                case 3:
                    mask = 36;
                    break;
                default:
                    mask = 86;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        // Interning returns the canonical instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    public SyncController(String appKey, String sdkVersion, String appName, String userId, NetworkRequestFactory requests, DataRepository sessionState, AppConfig config, boolean suspended, boolean enabled, boolean verbose) {
        this.appKey = appKey;
        this.sdkVersion = sdkVersion;
        this.appName = appName;
        this.userId = userId;
        this.transport = new Manager(userId, requests, new TransportCallback(this), config);
        this.sessionState = sessionState;
        this.configRepository = config.getConfigRepository();
        this.config = config;
        this.suspended = suspended;
        this.enabled = enabled;
        this.verbose = verbose;
        this.heartbeat = createHeartbeat();
        this.syncedObject = createSyncedObject();

        // Registered last, so any callback from the session state sees a fully built controller.
        sessionState.addListener(new SessionStateListener(this));
    }


    @Override
    public long getSize() {
        // Always reports zero.
        return 0;
    }

    /**
     * Goes through every gate in tryActivate, so it may start nothing.
     */
    public synchronized void activate() {
        tryActivate();
    }

    @Override
    public void start() {

    }

    private synchronized void setPaused(boolean newValue) {
        paused = newValue;
    }

    private synchronized boolean isPaused() {
        return paused;
    }

    @Override
    public void refresh() {

    }

    public void register(ListenerFactory listenerFactory) {
        listenerFactory.create(new SyncLifecycleListener(this));
    }

    public void setListener(CommandListener listener) {
        this.listener = listener;
    }

    /**
     * Returns the later of the current session start time and the given one;
     * a later given time also marks us background.
     */
    public long syncTime(Date newStartTime) {
        // Example: session started at 1000 ms and newStartTime is 1500 ms, so the controller moves
        // to the background (stopping the transport) and 1500 is returned; for 900 or exactly
        // 1000, after() is false and 1000 is returned with no state change.
        ApptimizeLogger.debugLocal(TAG, STRINGS[1] + sessionStartTime.get().getTime() + STRINGS[2] + newStartTime.getTime());

        if (newStartTime.after(sessionStartTime.get())) {
            setBackground(true);
            return newStartTime.getTime();
        }

        return sessionStartTime.get().getTime();
    }

    /**
     * Unlike setSuspended and setEnabled this has no same-value guard, so repeated calls flush or
     * try to activate again.
     */
    synchronized void setBackground(boolean isBackground) {
        ApptimizeLogger.debugLocal(TAG, STRINGS[0] + isBackground);
        this.inBackground = isBackground;
        if (isBackground) {
            flush();
        } else {
            tryActivate();
        }
    }

    public synchronized void setSuspended(boolean suspended) {
        // The same-value guard avoids a redundant stop or start of the transport.
        if (this.suspended == suspended) {
            return;
        }
        this.suspended = suspended;
        if (suspended) {
            flush();
        } else {
            tryActivate();
        }
    }

    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (enabled) {
            tryActivate();
        } else {
            flush();
        }
    }

    public synchronized void shutdown() {
        // Nothing here clears this flag, so after shutdown every tryActivate call returns early.
        shutdownRequested = true;
        flush();
    }

    @Override
    public void flush() {
        transport.stop();
    }

    private synchronized void tryActivate() {
        // Any one of these four gates is enough to leave the transport untouched.
        if (shutdownRequested) {
            return;
        }
        if (suspended) {
            return;
        }
        if (inBackground) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (!initialized) {
            ApptimizeLogger.infoRemote(TAG, String.format(STRINGS[26], appName));
            if (verbose) {
                // sendMessage goes through enqueue, so this message waits in pendingQueue unless a
                // pause command has already arrived.
                sendMessage(STRINGS[25]);
            }
            ApptimizeLogger.debug(TAG, STRINGS[27] + userId);
            initialized = true;
        }
        // Runs on every call that passes the gates, not only the first one.
        transport.start();
    }

    /*
     * Command handler
     */
    public void handleCommand(JSONObject command, AppConfig config) {
        // The type is read from a key in STRINGS and compared by equals against table entries in
        // turn; the first match wins.
        String commandType = command.optString(STRINGS[40]);
        if (commandType == null) {
            ApptimizeLogger.error(TAG, STRINGS[53]);
            transport.reset();
            return;
        }
        if (commandType.equals(STRINGS[61])) {
            sessionState.reload();
            if (listener != null) {
                listener.update();
            }
        } else if (commandType.equals(STRINGS[50])) {
            handleAck(command);
        } else if (commandType.equals(STRINGS[45])) {
            unsupported(command);
        } else if (commandType.equals(STRINGS[30])) {
            reloadSessionState();
        } else if (commandType.equals(STRINGS[28])) {
            // This type is accepted and deliberately ignored.
            return;
        } else if (commandType.equals(STRINGS[37])) {
            // Config writes are disabled when a repository exists; the heartbeat fires only when
            // there is none.
            if (configRepository != null) {
                configRepository.disableWrites();
            } else if (heartbeat != null) {
                heartbeat.fire(STRINGS[33]);
            }
        } else if (commandType.equals(STRINGS[32])) {
            // Each listener-dependent branch logs a warning and drops the command when no listener
            // is set.
            if (listener == null) {
                ApptimizeLogger.warningLocal(TAG, STRINGS[35]);
            } else {
                listener.run(command);
            }
        } else if (commandType.equals(STRINGS[55])) {
            if (listener == null) {
                ApptimizeLogger.warningLocal(TAG, STRINGS[34]);
            } else {
                listener.receive(command);
            }
        } else if (commandType.equals(STRINGS[47])) {
            if (listener == null) {
                ApptimizeLogger.warningLocal(TAG, STRINGS[51]);
            } else {
                listener.execute(command);
            }
        } else if (commandType.equals(STRINGS[60])) {
            if (listener == null) {
                ApptimizeLogger.warningLocal(TAG, STRINGS[54]);
            } else {
                listener.store(command);
            }
        } else if (commandType.equals(STRINGS[49])) {
            if (listener == null) {
                ApptimizeLogger.warningLocal(TAG, STRINGS[57]);
            } else {
                listener.apply(command);
                // update follows apply so the listener refreshes after the change.
                listener.update();
            }
        } else if (commandType.equals(STRINGS[43])) {
            // paused is set before draining, so enqueue calls made from now on send directly
            // instead of buffering.
            setPaused(true);
            PauseHandler.onPause();
            drainQueue();
        } else if (commandType.equals(STRINGS[29])) {
            if (listener == null) {
                ApptimizeLogger.warningLocal(TAG, STRINGS[41]);
            } else {
                listener.process(command);
            }
       } else if (commandType.equals(STRINGS[52])) {
            try {
                // The payload sits under a nested key and is parsed with the config argument, not
                // the field; its events are sent with a context built from the current session
                // state.
                CommandMessage commandMessage = CommandMessage.fromJson(command.getJSONObject(STRINGS[38]), config);
                sessionState.applyCommand(commandMessage);

                sendEvents(commandMessage.getEvents(), new EvaluationContext(sessionState.getUserId(), sessionState.getAliasId(), sessionState.getUserAttributes(), sessionState.getSessionData(), sessionState.getDeviceData(), ConfigOptions.current(), -1));
            } catch (CommandException ce) {
                // Parse or apply failures are only logged, and the transport is not reset.
                ApptimizeLogger.debugLocalThrowable(TAG, STRINGS[46], ce);
            } catch (JSONException e) {
                ApptimizeLogger.debugLocalThrowable(TAG, STRINGS[56], e);
            }
        } else if (commandType.equals(STRINGS[39])) {
            sendVariableNames();
        } else if (commandType.equals(STRINGS[48])) {
            // optInt yields 0 when the key is absent, so such a command takes the else branch and
            // resets the transport.
            int errorCode = command.optInt(STRINGS[59]);
            if (errorCode == 8) {
                // Code 8 shuts the controller down; the log names the transport user id unless it
                // equals the default id.
                shutdown();
                String invalidId;
                if (Flags.getDefaultUserId().equals(transport.getUserId())) {
                    invalidId = "";
                } else {
                    invalidId = STRINGS[44] + transport.getUserId();
                }
                ApptimizeLogger.errorRemoteLocal(TAG, STRINGS[58] +
                        invalidId + STRINGS[36]);
            } else {
                ApptimizeLogger.error(TAG, STRINGS[42]
                                                    + command);
                transport.reset();
            }
        } else {
            // Unknown command types are logged and the transport is reset.
            ApptimizeLogger.error(TAG, STRINGS[31]
                                                + command);
            transport.reset();
        }
    }

    public void disableConfigWrites() {
        configRepository.disableWrites();
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Sends the command immediately
     */
    public void send(JSONObject command) {
        // Wraps the command in an envelope (a type field plus the command under a second key) and
        // sends it at once, whether or not the controller is paused.
        JSONObject message = new JSONObject();
        try {
            message.put(STRINGS[21], STRINGS[23]);
            message.put(STRINGS[22], command);
            transport.send(message);
        } catch (JSONException e) {
            ApptimizeLogger.errorThrowable(TAG, STRINGS[24], e);
        }
    }

    /**
     * Sends the command while paused, otherwise buffers it
     */
    public void enqueue(JSONObject command) {
        // Before the first pause command, nothing is sent from here; after it, nothing is
        // buffered.
        if (isPaused()) {
            send(command);
        } else {
            pendingQueue.add(command);
        }
    }

    private void drainQueue() {
        // Buffered commands are sent in the order drain returns them, each wrapped by send.
        List<JSONObject> unsentMessages = pendingQueue.drain();
        for (JSONObject command : unsentMessages) {
            send(command);
        }
    }

    public void handleAck(JSONObject event) {
        try {
            // A missing id key raises JSONException, which is logged rather than thrown.
            String messageId = event.getString(STRINGS[68]);
            String ackLog = STRINGS[66];
            ApptimizeLogger.infoRemoteLocal(TAG, ackLog + messageId);
        } catch (JSONException e) {
            ApptimizeLogger.errorThrowable(TAG, STRINGS[67], e);
        }
    }

    private void unsupported(JSONObject command) {
        // The exception propagates out of handleCommand to its caller.
        throw new UnsupportedOperationException(STRINGS[3]);
    }

    private void reloadSessionState() {
        sessionState.reload();
    }

    public void sendCustomEvent(String eventName, EventKey eventKey, Map<String, Object> args) {
         try {
             // Custom events bypass the buffer; args become a nested JSONObject.
             JSONObject command = new JSONObject();
              command.put(STRINGS[73], STRINGS[71]);
              command.put(STRINGS[76], eventName);
              command.put(STRINGS[74], eventKey.getKey());
              command.put(STRINGS[75], new JSONObject(args));
             send(command);
         } catch (JSONException e) {
             ApptimizeLogger.error(TAG, STRINGS[72]);
         }
    }

    public void sendMessage(String message) {
        try {
            JSONObject command = new JSONObject();

            command.put(STRINGS[13], STRINGS[15]);
            command.put(STRINGS[16], message);
            // Buffered or sent depending on the paused flag.
            enqueue(command);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, STRINGS[14]);
        }
    }

    public void sendTimestamp(long timestamp) {
        try {
            JSONObject range = new JSONObject();
            range.put(STRINGS[8], STRINGS[12]);
            range.put(STRINGS[9], timestamp);
            // Enqueued before the stack trace is logged, so the logging runs only if building the
            // message succeeded.
            enqueue(range);
            EventLogger.logStackTrace(STRINGS[11]);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, STRINGS[10]);
        }
    }

    public void sendEvents(List<JsonExportable> events, EvaluationContext evaluationContext) {
        try {
            JSONObject command = new JSONObject();

            command.put(STRINGS[17], STRINGS[19]);
            JSONArray counts = new JSONArray();
            for (JsonExportable event : events) {
                Long originId = event.getOriginId();

                // Events without an origin id are left out of the array, so an empty or all-null
                // list still sends a command with an empty array.
                if (originId != null) {
                    VariantJsonObject variantJsonObject = new VariantJsonObject(this, originId, event, evaluationContext);
                    counts.put(variantJsonObject);
                }
            }
            command.put(STRINGS[18], counts);
            send(command);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, STRINGS[20]);
        }
    }

    public void sendVariableNames(){
        try{
            JSONObject response = new JSONObject();
            response.put(STRINGS[4], STRINGS[5]);
            JSONArray names = new JSONArray();

            Map<String, ApptimizeVar<Object>> variableMap = sessionState.getVariables(VariableSource.current());
            for (String key : variableMap.keySet()) {
                names.put(key);
            }
            response.put(STRINGS[7], names);
            // Passed to transport.send directly, not through send, so this response has no
            // envelope.
            transport.send(response);
        }catch (JSONException e) {
            ApptimizeLogger.error(TAG, STRINGS[6]);
        }
    }

    public void sendVariables() {
        try {
            JSONObject response = new JSONObject();
            response.put(STRINGS[64], STRINGS[62]);

            JSONArray variables = new JSONArray();
            // Each registry value is cast to a list of variables, and every variable in every list
            // is exported with its type and default value.
            Iterator iterator = VariableRegistry.getAll().values().iterator();
            while (iterator.hasNext()) {
                for (ApptimizeVar v : (List<ApptimizeVar>) iterator.next()) {
                    String type = VarAccessor.getType(v);
                    Object defaultValue = VarAccessor.getDefaultValue(v);
                    VariableJsonObject variableJsonObject = new VariableJsonObject(this, v, type, defaultValue);
                    variables.put(variableJsonObject);
                }
            }
            response.put(STRINGS[63], variables);
            // Like sendVariableNames, this bypasses the envelope built in send.
            transport.send(response);
        } catch (JSONException e) {
            ApptimizeLogger.error(TAG, STRINGS[65]);
        }
    }

    private SyncedObject createSyncedObject() {
        SyncedObject synced = null;
        try {
            // On NoSuchMethodException the error is logged and null is returned, so syncedObject
            // can be null.
            synced = new SyncedObjectBuilder(this).withMethod(STRINGS[69], SyncController.class.getDeclaredMethod("", Date.class)).build(config.getScheduler());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorRemoteThrowable(TAG, STRINGS[70], e);
        }
        return synced;
    }

    /* Creates the heartbeat. */
    private Heartbeat createHeartbeat() {
        Heartbeat heartbeat = null;
        try {
            // On NoSuchMethodException this returns null, which is why handleCommand checks
            // heartbeat before firing it.
            heartbeat = new HeartbeatBuilder(this).register(STRINGS[77], SyncController.class.getDeclaredMethod("")).build(config.getScheduler());
        } catch (NoSuchMethodException e) {
            ApptimizeLogger.errorRemoteThrowable(TAG, STRINGS[78], e);
        }
        return heartbeat;
    }
}
