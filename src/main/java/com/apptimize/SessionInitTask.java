/*
 * Builds the session AppConfig with one EventRecorder shared by the config and its EventProcessor.
 * It then configures logging and preferences from that config before returning it, because both
 * setup calls need the finished config.
 */
package com.apptimize;

final class SessionInitTask extends BlockingCall<AppConfig> {
    @Override
    public AppConfig call() {
        EventRecorder recorder = new EventRecorder();
        AppConfig config = new AppConfig(recorder, new SessionState(), new EventProcessor(recorder));
        LogSink.configure(config.getLogSettings());
        PreferencesStore.initialize(config);
        return config;
    }
}
