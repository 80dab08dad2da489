/*
 * setup is synchronized and runs once. It builds the SDK thread, session state, event store and
 * uploader, lifecycle tracking, view inspection and dashboard sync, and joins them through
 * callbacks on the session and the tracker. Only at the end does it publish the single
 * ApptimizeCore into all five role fields. Public setters post a task to the SDK thread, while
 * public getters run a call task and return its result. isLocked and isAllowed are the guards
 * those tasks check first.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The SDK's public entry point: {@link #setup(Context, String, ApptimizeOptions)} creates its parts and sets them
 * going; the static fields are the running parts that the rest of the package reads.
 */
public final class Apptimize {

    public static final String TAG = "";

    /** Opaque flags; they hold 0 so that the normal path runs. */
    static int flowFlag = 0;
    static int debugLevel = 0;
    static int controlFlag = 0;

    /** The running SDK; one object in its several roles. */
    static ApptimizeCore core;
    static ApptimizeCore client;
    static ApptimizeCore scheduler;
    static ApptimizeCore runtime;
    static ApptimizeCore listener;

    /**
     * Written through ApptimizeCore.setOffline and read without locks, hence volatile.
     */
    static volatile boolean offline;

    static volatile boolean disabled;
    static volatile boolean ready;

    private Apptimize() {
    }

    /** Starts the SDK: creates its parts, joins them and sets them going. */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options) {
        // Later calls return at once, even with a different key or options, because core is
        // already set.
        if (core != null) {
            return;
        }
        // Prefers the application context, which outlives any activity, and falls back to the
        // given context when there is none.
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final Properties properties = options.getProperties();
        final String serverUrl = properties.getProperty(ApptimizeOptions.SERVER_URL);
        final TaskScheduler executor = new TaskScheduler();
        final ApptimizeCore running = new ApptimizeCore(executor);

        // config context and session state, with the experiment pipeline and its snapshot listener
        final AppConfig config = new SessionInitTask().call();
        config.setScheduler(executor);
        final SessionState session = config.sessionState;
        // A fresh random UUID string goes to the session on every setup.
        session.start(app.getFilesDir(), config, appKey, UUID.randomUUID().toString(), serverUrl, Environment.PRODUCTION);
        running.session = session;

        // events: store, pipeline and uploader
        final ValueSupplier store = EventDatabase.getInstance(app, Environment.PRODUCTION, TaskExecutors.background);
        final EventManager events = new EventManager(config, store);
        config.processor.setManager(events);
        final EventUploader uploader = new EventUploader(serverUrl, appKey, new HttpConnector(), config::getOptions, properties, config);
        uploader.setListener(session);
        // Uploading waits for the session: onReady runs the upload with the URLs read from the
        // options' properties.
        session.onReady = () -> events.upload(uploader, PropertyReader.readUrls(properties));
        running.events = events;
        running.attributes = new AttributeSetter(config.recorder);

        // lifecycle: the Application's callbacks drive the tracker, which drives the listeners
        final StateStore stateStore = new StateStore(app, config, false, true);
        // The tracker's event listener registers each lifecycle event object it is given as
        // Application callbacks. Its dispatch does nothing.
        final ActivityTracker tracker = new ActivityTracker(new EventListener() {
            @Override
            public void addEvent(ActivityLifecycleEvent event) {
                ((Application) app).registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) event);
            }

            @Override
            public void dispatch(HookListener hookListener) {
            }
        }, config, stateStore);
        session.activityTracker = new LifecycleTracker(app);
        tracker.create(new PageLifecycleListener(session));
        ReadyNotifier.action = session::notifyReady;
        running.tracker = tracker;

        // views: the property registry with its built-in registrars, and the node tree of each resumed activity
        final ViewInspector inspector = new ViewInspector();
        final ActivityOwner owner = new ActivityOwner();
        final NodeFactory nodes = new NodeFactory(inspector, new EventDispatcher(), new CounterForwarder(owner));
        SearchViewRegistrar.register(inspector);
        NumberPickerHooks.register(inspector);
        tracker.create(new ActivityCallbacks() {
            @Override
            public void onResume(Activity activity) {
                // Every resume attaches a new node tree to the resumed window's root view with the
                // current snapshot, replacing the owner's previous controller.
                owner.setViewController(nodes.attach(activity.getWindow().getDecorView().getRootView(), nodes.getSnapshot()));
                EventLogger.init(config, app, session, owner); // its flush refreshes the owner's view controller
            }

            @Override
            public void onStart(Activity activity) {
            }

            @Override
            public void onStop() {
            }
        });
        // The core and the session share the same NodeFactory.
        running.nodes = session.nodes = nodes;

        // dashboard: transport, pairing, URL registry and rollout state
        final SdkConfig sdkConfig = new SdkConfig(serverUrl);
        final String installId = AppUtils.getStoredKey(app, config);
        final DevicePairing pairing = new DevicePairing(app, config, installId, null, appKey, sdkConfig, options, properties);
        // The offline flag is passed by value, so the controller receives its state at setup time,
        // not later changes.
        final SyncController sync = new SyncController(appKey, config.getClientInfo().getVersion(), app.getPackageName(), installId,
                new UriRequestFactory(null), session, config, offline, pairing.isPaired(), false);
        sync.transport.setServer(sdkConfig);
        sync.register(tracker);
        pairing.attachCallback(tracker);
        pairing.setListener(sync);
        running.syncController = sync;
        // The registry shares the event store with the event manager and uses the node factory's
        // dispatcher.
        running.registry = new ExperimentRegistry(store, config, sdkConfig, nodes.getEventDispatcher(), TaskExecutors.background);
        session.resultStore = new SettingsStore(running.registry, store, config);
        RolloutManager.init(app, SdkConstants.rolloutState, installId, new RolloutConditions(false, true));

        // All five role fields point at one object and are set only after every part is built, so
        // isAllowed keeps returning false until setup reaches this point.
        core = client = scheduler = runtime = listener = running;
        // the cross-process client, through the hub service
        running.processClient = ClientRegistry.connect(app, config.getErrorReporter());
        // The first sync is posted to the SDK thread rather than run inside setup.
        executor.post(new DeferredSyncTask());
    }

    /** Takes the SDK offline (no dashboard connection) or back online. */
    public static void setOffline(boolean offline) {
        // Setters post a task under TAG and return at once; the change applies when the SDK thread
        // runs that task.
        TaskScheduler.post(TAG, new SetOfflineTask(new OfflineRequest(offline)));
    }

    /** Sets the app's own id for the user; later events carry it. */
    public static void setCustomerUserId(String customerUserId) {
        TaskScheduler.post(TAG, new SetUserIdTask(new UserIdRequest(customerUserId)));
    }

    /** Forces the variant with this id for the user, and re-evaluates the experiments. */
    public static void forceVariant(Long variantId) {
        TaskScheduler.post(TAG, new VariantIdTask(variantId));
    }

    /** Drops a variant forced by {@link #forceVariant}, and re-evaluates the experiments. */
    public static void clearForcedVariant(Long variantId) {
        TaskScheduler.post(TAG, new VariantRefreshTask(variantId));
    }

    /** The boolean variable of that name, or false. */
    public static Boolean getBooleanVariable(String name, ApptimizeOptions options) {
        // Getters run a call task synchronously and return its result.
        return new BooleanVariable(name, options).call();
    }

    /** The number variable of that name, or the default. */
    public static Double getDoubleVariable(double defaultValue, String varName, ApptimizeOptions options) {
        return new DoubleVariable(defaultValue, varName, options).call();
    }

    /** The value of the app's variable in the user's experiments, or the default. */
    public static Object getVariableValue(Object defaultValue, ApptimizeVar<?> apptimizeVar, ApptimizeOptions options) {
        return new DefaultValueTask(defaultValue, apptimizeVar, options).call();
    }

    /** The SDK's string value (the user's alias id); "" while the SDK is disabled. */
    public static String getStringValue() {
        return new StringFetchTask().call();
    }

    /** The customer user id that the app set. */
    public static String getCustomerUserId() {
        return new CustomerUserIdTask().call();
    }

    /** The user's alias id. */
    public static String getAliasId() {
        return new AliasIdTask().call();
    }

    /** The user attribute of that name. */
    public static Object getUserAttribute(String attributeName) {
        return new AttributeValueTask(attributeName).call();
    }

    /** Runs the app's code-block test on the SDK thread; what it throws is returned. */
    public static RuntimeException runTest(ApptimizeTest test, String testName, ApptimizeOptions options) {
        // The test's exception is returned rather than thrown, so the caller decides whether to
        // rethrow it.
        return new TestErrorTask(test, testName, options).call();
    }

    /** The experiments the user is enrolled in, by name. */
    public static Map<String, ApptimizeTestInfo> getTestInfo(ApptimizeOptions options) {
        return new TestInfoMapTask(options).call();
    }

    /** The enrolled variants, by variant id. */
    public static Map<Long, Map<String, Object>> getVariants(ApptimizeOptions options) {
        return new TestMapTask(options).call();
    }

    /** Records a code attribute (its value encrypted) as an event. */
    public static void setCodeAttribute(String code, String attr) {
        // Uses core directly with no guard, so setup must have completed first.
        core.attributes.setAttribute(code, attr);
    }

    /** Tells the listener when the user is enrolled in or leaves an experiment. */
    public static void setEnrollmentListener(EnrollmentListener listener) {
        // Stores the listener on the session. Like setCodeAttribute, this needs setup to have run,
        // and a later call replaces the earlier listener.
        core.getSession().enrollmentListener = listener;
    }

    /** Tells the listener of each processed config. */
    public static void setChangeListener(ChangeListener listener) {
        core.getSession().callback = listener;
    }

    // True (and the message logged) once the SDK has been disabled.
    static boolean isLocked(String message) {
        // Logs only when locked; callers pass their tag and stop on true.
        if (disabled) {
            ApptimizeLogger.warning(TAG, message);
        }
        return disabled;
    }

    // False (and the message logged) until the SDK has been set up.
    static boolean isAllowed(String message) {
        if (core == null) {
            ApptimizeLogger.warning(TAG, message);
            return false;
        }
        return true;
    }

    /**
     * The flag is set first, so tasks checking isLocked stop even while shutdown is still running.
     * Each step is skipped when its part was never created.
     */
    static void disable() {
        disabled = true;
        if (core != null && core.getSyncController() != null) {
            core.getSyncController().shutdown();
        }
        if (core != null && core.processClient != null) {
            core.processClient.sendStart(); // every process; a no-op when the hub's code 6 (which sets started) called this
        }
    }

    static void notifyReady() {
        ready = true;
    }

    static void logNotice(String message) {
        ApptimizeLogger.info(TAG, message);
    }

    /**
     * Reasons given when a user leaves an experiment.
     */
    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    /**
     * Callback that receives each log line with its level, tag, message and throwable.
     */
    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }
}
