/*
 * Holds the SDK thread's scheduler and the parts that setup wires in through package-private
 * fields. The read methods derive the public getters' results from the session's current
 * experiment set. They return null or empty results when there is no session or no set. The
 * setters write to static holders in ObjectUtils and Apptimize.
 */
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
    ServiceMessenger processClient;
    ExperimentRegistry registry;
    AttributeSetter attributes;

    ApptimizeCore(TaskScheduler executor) {
        this.executor = executor;
    }

    /**
     * getDispatcher and getExecutor return the same scheduler.
     */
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
        // The id is stored statically first and then pushed to the event sink, so later events
        // carry it.
        ObjectUtils.userId = userId;
        events.sink.onKeyChanged(userId);
    }

    String getCustomerUserId() {
        return ObjectUtils.getUserId();
    }

    void setOffline(boolean offline) {
        Apptimize.offline = offline;
    }

    // A call from the bridged analytics library: the SDK's state is sent to it on the next sync.
    void handleProxyCall() {
        executor.post(new DeferredSyncTask());
    }

    // Public getters' reads of the current experiment set (run on the SDK thread by the *Lookup tasks).
    private ExperimentSet currentSet() {
        return session == null ? null : session.getExperimentSet();
    }

    Object getVariableValue(String name) {
        ExperimentSet set = currentSet();
        // A null at any step yields null: no session, no set, or no variant of that name.
        NamedElement element = set == null ? null : set.getVariants().get(name);
        return element == null ? null : element.getValue();
    }

    String getStringValue() {
        return getAliasId();
    }

    String getAliasId() {
        return session == null ? null : session.getAliasId();
    }

    java.util.Map<String, ApptimizeTestInfo> getTestInfo() {
        java.util.Map<String, ApptimizeTestInfo> tests = new java.util.HashMap<String, ApptimizeTestInfo>();
        ExperimentSet set = currentSet();
        if (set != null) {
            // Only enrolled experiments are listed. The map is keyed by name, so of two
            // experiments with the same name the later one is kept.
            for (Experiment e : set.findExperiments(set.getEnrolledIds())) {
                tests.put(e.getExperimentName(), new ApptimizeTestInfo(e.getExperimentName(), e.getExperimentId(), e.getVariantId()));
            }
        }
        return tests;
    }

    java.util.Map<Long, java.util.Map<String, Object>> getVariants() {
        java.util.Map<Long, java.util.Map<String, Object>> variants = new java.util.HashMap<Long, java.util.Map<String, Object>>();
        for (ApptimizeTestInfo info : getTestInfo().values()) {
            java.util.Map<String, Object> entry = new java.util.HashMap<String, Object>();
            entry.put("testName", info.getTestName());
            entry.put("testId", info.getTestId());
            entry.put("variantId", info.getVariantId());
            // Keyed by variant id and built from getTestInfo, so an entry dropped there is missing
            // here too, and two tests sharing a variant id keep the last one.
            variants.put(info.getVariantId(), entry);
        }
        return variants;
    }

    // Runs the app's code-block test; an exception it throws is handed back to the caller's thread.
    RuntimeException runTest(String testName, ApptimizeTest test) {
        // Only baseline() runs. A RuntimeException comes back as the result, and null means the
        // test completed. Errors are not caught and propagate.
        try {
            test.baseline();
            return null;
        } catch (RuntimeException e) {
            return e;
        }
    }
}
