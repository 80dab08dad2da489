/*
 * Central context object passed to the SDK's parts. The three collaborators are fixed at
 * construction. Everything else starts as a default or null and is set later through setters on
 * volatile fields, so other threads see the latest value. The scheduler and options getters fall
 * back to process-wide defaults while unset.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicBoolean;

// The SDK context handed to every part: reporter, schedulers, client info, clock, options, stores.
class AppConfig {
    static final String TAG = AppConfig.class.getSimpleName();

    // Identity of this SDK client (id, name, version) sent with uploads and session records.
    static final class ClientInfo {
        private final String id, name, version;
        ClientInfo(String id, String name, String version) { this.id = id; this.name = name; this.version = version; }
        String getId() { return id; }
        String getName() { return name; }
        String getVersion() { return version; }
    }

    // Wall clock; adjust shifts a stored time by a stored offset.
    static class Clock {
        long now() { return System.currentTimeMillis(); }
        long currentTime() { return now(); }
        /**
         * Example: a stored time of 1000 with an offset of 250 adjusts to 1250, and a negative
         * offset moves it back.
         */
        long adjust(long time, long offset) { return time + offset; }
    }

    final EventRecorder recorder;
    final SessionState sessionState;
    final EventProcessor processor;
    private final ErrorReporter errorReporter = new ErrorReporter();
    private final Schedulers schedulerFactory = new Schedulers();
    /**
     * Starts enabled, and the AtomicBoolean lets any thread flip it.
     */
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    private volatile TaskScheduler scheduler;
    /**
     * Placeholder identity until setClientInfo replaces it. The holder is immutable, so a whole
     * new one is swapped in each time.
     */
    private volatile ClientInfo clientInfo = new ClientInfo("", "", "");
    private volatile Clock clock = new Clock();
    private volatile ConfigOptions options;
    private volatile ConfigRepository configRepository;
    private volatile SessionStore sessionStore;
    private volatile Object logSettings;

    AppConfig(EventRecorder recorder, SessionState sessionState, EventProcessor processor) {
        this.recorder = recorder;
        this.sessionState = sessionState;
        this.processor = processor;
    }

    ErrorReporter getErrorReporter() { return errorReporter; }
    Schedulers getSchedulerFactory() { return schedulerFactory; }
    /**
     * Until setScheduler runs, the shared TaskScheduler.get() instance is used.
     */
    TaskScheduler getScheduler() { return scheduler != null ? scheduler : TaskScheduler.get(); }
    ClientInfo getClientInfo() { return clientInfo; }
    Clock getClock() { return clock; }
    /**
     * Likewise, ConfigOptions.current() is used until setOptions is called.
     */
    ConfigOptions getOptions() { return options != null ? options : ConfigOptions.current(); }
    /**
     * These three getters have no fallback and return null until their setters run.
     */
    ConfigRepository getConfigRepository() { return configRepository; }
    SessionStore getSessionStore() { return sessionStore; }
    Object getLogSettings() { return logSettings; }
    /**
     * Returns this same object, so callers asking for settings get the whole context.
     */
    AppConfig getSettings() { return this; }

    boolean isEnabled() { return enabled.get(); }
    void setEnabled(boolean on) { enabled.set(on); }

    // Warns when SDK-thread work runs elsewhere.
    void assertOnThread() {
        // Only logs the current thread's name at debug level, and execution continues either way.
        if (!getScheduler().isSdkThread()) {
            ApptimizeLogger.debugLocal(TAG, Thread.currentThread().getName());
        }
    }

    // Parts the start hands in.
    void setScheduler(TaskScheduler scheduler) { this.scheduler = scheduler; }
    void setClientInfo(String id, String name, String version) { this.clientInfo = new ClientInfo(id, name, version); }
    void setClock(Clock clock) { this.clock = clock; }
    void setOptions(ConfigOptions options) { this.options = options; }
    void setConfigRepository(ConfigRepository repository) { this.configRepository = repository; }
    void setSessionStore(SessionStore store) { this.sessionStore = store; }
    void setLogSettings(Object settings) { this.logSettings = settings; }
}
