/*
 * Holds the running session's ids, attribute maps and latest processed result, and drives the
 * ChangeProcessor. start wires two session stores and a processor, then attaches this object as an
 * observer. sync, refresh and the command methods queue tasks that carry a snapshot of the current
 * state. applyChange takes each processed result, updates the fields and notifies listeners.
 * Fields are volatile or concurrent because they are written and read from different threads.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

// The running session: fetches the config, feeds it to ChangeProcessor, keeps the latest result and tells the app.
class SessionState implements DataRepository {
    static final String TAG = SessionState.class.getSimpleName();

    /**
     * While true, sync, refresh, the command methods, forceVariant's refresh and notifyReady all
     * do nothing.
     */
    final AtomicBoolean shutdown = new AtomicBoolean(false);
    final Map<Integer, Integer> executionCounts = new ConcurrentHashMap<>();
    volatile AppConfig settings;
    volatile ChangeListener callback;
    volatile EnrollmentListener enrollmentListener;
    volatile LifecycleTracker activityTracker;
    volatile SettingsStore resultStore;
    volatile boolean explicitActivitiesOnly;
    volatile boolean providedCounts;
    volatile Runnable onReady;
    volatile NodeFactory nodes;

    private volatile ChangeProcessor processor;
    private volatile String configBase;
    private volatile String appKey;
    private volatile String sessionId;
    private volatile EvaluationContext context;
    private volatile String aliasId;
    final Map<String, Object> userAttributes = new ConcurrentHashMap<>();
    final Map<String, Object> sessionData = new ConcurrentHashMap<>();
    final Map<String, Object> deviceData = new ConcurrentHashMap<>();
    private final List<SessionStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Each queued task gets the next id from this counter, so the first task carries 1.
     */
    private final AtomicInteger requestIds = new AtomicInteger();
    private final Set<Long> trackedExperiments = Collections.synchronizedSet(new HashSet<Long>());
    private final Set<Long> forcedVariants = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Becomes true with the first non-null set received, and its current value is passed to every
     * task queued afterwards.
     */
    private volatile boolean baselineFetched;
    private volatile int lastRequestId;
    /**
     * Starts as an empty state with -1, so tasks queued before any result still carry a non-null
     * state.
     */
    private volatile ExperimentState experimentState = new ExperimentState(new HashMap<Long, Value>(), new ArrayList<Value>(), -1L);
    private volatile ExperimentSet experimentSet;

    SessionState() {
    }

    void setSettings(AppConfig settings) {
        this.settings = settings;
    }

    // Base address of the config server (from the start's settings); sync() reads <base>/config.
    void setConfigUrl(String configBase) {
        this.configBase = configBase;
    }

    void setIds(String appKey, String sessionId) {
        this.appKey = appKey;
        this.sessionId = sessionId;
    }

    void setEvaluationContext(EvaluationContext context) {
        this.context = context;
    }

    void setAliasId(String aliasId) {
        this.aliasId = aliasId;
    }

    /**
     * A context set through setEvaluationContext is used when present. Otherwise a fresh one is
     * built on each call from the current ids and the live attribute maps, with -1 as the last
     * argument.
     */
    private EvaluationContext context() {
        final EvaluationContext set = context;
        return set != null ? set : new EvaluationContext(getUserId(), getAliasId(), getUserAttributes(), getSessionData(), getDeviceData(), ConfigOptions.current(), -1);
    }

    @Override
    public void addListener(SessionStateListener listener) {
        listeners.add(listener);
    }

    // A config pushed by the dashboard: shown as the secondary (preview) config.
    @Override
    public void applyCommand(CommandMessage command) {
        // A command arriving before a processor is attached, or after shutdown, is dropped rather
        // than queued.
        if (processor != null && !shutdown.get()) {
            enqueue(ValueKind.ENTER_SECONDARY, command);
        }
    }

    // Back to the primary store's saved config.
    @Override
    public void reload() {
        if (processor != null && !shutdown.get()) {
            enqueue(ValueKind.LEAVE_SECONDARY, null);
        }
    }

    @Override
    public String getUserId() {
        return ObjectUtils.getUserId();
    }

    String getSessionId() {
        return sessionId;
    }

    @Override
    public String getAliasId() {
        return aliasId;
    }

    @Override
    public Map<String, Object> getUserAttributes() {
        return userAttributes;
    }

    @Override
    public Map<String, Object> getSessionData() {
        return sessionData;
    }

    @Override
    public Map<String, Object> getDeviceData() {
        return deviceData;
    }

    // Wiring for the start: stores in dir (primary and secondary record files), the pipeline, and the config server base.
    ChangeProcessor start(java.io.File dir, AppConfig config, String appKey, String sessionId, String configBase, Environment environment) {
        // Ids and the base URL are set before the processor exists, and the primary store is
        // registered on the config before the processor is built around it.
        setSettings(config);
        setIds(appKey, sessionId);
        setConfigUrl(configBase);
        final SessionStore primary = new SessionStore(new java.io.File(dir, "session-primary.json"), config);
        config.setSessionStore(primary);
        final ChangeProcessor changeProcessor = new ChangeProcessor(config, primary, new SessionStore(new java.io.File(dir, "session-secondary.json"), config),
                new ArrayList<StateProvider>(), new ResponseCache(), new Resolver(), appKey, sessionId, environment);
        // Registering the observer here means results of tasks queued through this session come
        // back to it.
        attach(changeProcessor);
        return changeProcessor;
    }

    // Joins the pipeline: this session hears its results.
    void attach(ChangeProcessor processor) {
        this.processor = processor;
        processor.addObserver(new SnapshotListener(this));
    }

    ChangeProcessor getProcessor() {
        return processor;
    }

    // Fetches the config and queues it for processing.
    void sync() {
        // With no base URL or no processor there is nothing to fetch from or queue into, so only
        // the base is logged.
        if (shutdown.get() || configBase == null || processor == null) {
            ApptimizeLogger.warning(TAG, String.valueOf(configBase));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(configBase + "/config").openConnection();
            connection.setRequestMethod("GET");
            // Each limit is 15000 ms, so a silent server makes the call fail into the catch below
            // instead of blocking the thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            final int code = connection.getResponseCode();
            // Any status other than 200, for example 204 or 304, is logged and nothing is queued.
            if (code != HttpURLConnection.HTTP_OK) {
                ApptimizeLogger.warning(TAG, String.valueOf(code));
                return;
            }
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                final byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, which ends the loop; the loop also stops on 0.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            // The body is decoded as UTF-8 JSON; a parse failure falls into the catch and nothing
            // is queued.
            final CommandMessage message = CommandMessage.fromJson(new JSONObject(new String(body.toByteArray(), StandardCharsets.UTF_8)), settings);
            enqueue(ValueKind.STATE_CHANGED, message);
        } catch (Exception e) {
            ApptimizeLogger.warning(TAG, e.toString());
        } finally {
            // Disconnect runs on every path, including the early return for a bad status and any
            // exception.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // Re-evaluates the saved config (e.g. on an activity resume).
    void refresh(RefreshTrigger trigger) {
        if (processor != null && !shutdown.get()) {
            enqueue(ValueKind.UPDATE, null);
        }
    }

    /**
     * Copies of the tracked and forced sets are passed, so later changes here cannot alter a task
     * already queued. The state, the flag and the context are the values at queue time.
     */
    private void enqueue(ValueKind kind, CommandMessage message) {
        processor.enqueueTask(kind, requestIds.incrementAndGet(), message, false, appKey, sessionId, false,
                experimentState, new HashSet<>(trackedExperiments), new HashSet<>(forcedVariants), baselineFetched,
                context(), null, null);
    }

    void forceVariant(long variantId) {
        forcedVariants.add(variantId);
        // Queues a re-evaluation that carries the updated forced set; the null trigger is fine
        // because refresh does not read it.
        refresh(null);
    }

    void clearForcedVariant(long variantId) {
        forcedVariants.remove(variantId);
        refresh(null);
    }

    // A processed result (from SnapshotListener); a null part means unchanged.
    void applyChange(int requestId, ExperimentState state, ExperimentSet set) {
        // The request id is recorded even when both parts are null, that is, when nothing changed.
        lastRequestId = requestId;
        if (state != null) {
            experimentState = state;
        }
        if (set != null) {
            // The previous set, which is null on the first result, is passed along with the new
            // one before being replaced.
            ExperimentSet.notifyChanges(experimentSet, set, enrollmentListener);
            experimentSet = set;
            baselineFetched = true;
            // Enrolled ids accumulate and are never removed here, so an experiment stays tracked
            // after it drops out of later sets.
            trackedExperiments.addAll(set.getEnrolledIds());
            if (nodes != null) nodes.setSnapshot(TreeSnapshot.of(set)); // the enrolled variants' changes reach the views
        }
        // Listeners are told after the fields are updated, so they read the new state.
        for (SessionStateListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    boolean usesProvidedCounts() {
        return providedCounts;
    }

    int getLastRequestId() {
        return lastRequestId;
    }

    ExperimentState getExperimentState() {
        return experimentState;
    }

    ExperimentSet getExperimentSet() {
        return experimentSet;
    }

    SessionRecord getSessionRecord() {
        final ExperimentSet set = experimentSet;
        // Null when no set has arrived yet, or when its root is not a SessionRecord.
        return set != null && set.getRoot() instanceof SessionRecord ? (SessionRecord) set.getRoot() : null;
    }

    // Stored events may be sent now.
    void notifyReady() {
        // The volatile field is read once, so the value checked is the same one that runs even if
        // the field changes meanwhile.
        final Runnable ready = onReady;
        if (ready != null && !shutdown.get()) {
            ready.run();
        }
    }

    // The app went to the background: send what is pending.
    void handleBackground() {
        // Takes the same path as notifyReady, so nothing runs after shutdown or while no callback
        // is set.
        notifyReady();
    }
}
