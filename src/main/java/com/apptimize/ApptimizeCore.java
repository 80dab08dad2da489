package com.apptimize;

/** The running SDK: the SDK thread and the parts that the start creates, in the roles Apptimize's fields give it. */
final class ApptimizeCore {

    static final String logTag = ApptimizeCore.class.getSimpleName();

    private final TaskScheduler executor;
    SessionState session;
    SyncController syncController;
    EventManager events;
    ActivityTracker tracker;
    NodeFactory nodes;

    ApptimizeCore(TaskScheduler executor) {
        this.executor = executor;
    }

    TaskScheduler getDispatcher() {
        return executor;
    }

    TaskScheduler getExecutor() {
        return executor;
    }

    SessionState getSession() {
        return session;
    }

    SyncController getSyncController() {
        return syncController;
    }

    void setUserId(String userId) {
        ObjectUtils.userId = userId;
    }

    String getValue() {
        return ObjectUtils.getUserId();
    }

    void setOffline(boolean offline) {
        Apptimize.offline = offline;
    }

    // A call from the bridged analytics library: the SDK's state is sent to it on the next sync.
    void handleProxyCall() {
        executor.post(new DeferredSyncTask());
    }
}
