/*
 * An immutable snapshot of everything one processor request needs, stamped at construction with
 * the time by which further requests may merge with it. The short constructor fills every field
 * with an empty default.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

// One queued ChangeProcessor request; tasks arriving before deadlineNanos are merged.
class Task {
    /**
     * 100 ms in nanoseconds.
     */
    static final long DEBOUNCE_NANOS = 100_000_000L;

    final ChangeProcessor processor;
    final ValueKind kind;
    final Integer requestId;
    final CommandMessage message;
    final boolean flushTracks;
    final String appKey;
    final String sessionId;
    final boolean force;
    final ExperimentState experimentState;
    final Set<Long> trackedExperiments;
    final Set<Long> trackedCodeBlocks;
    final boolean hasFetchedBaselineConfig;
    final EvaluationContext evaluationContext;
    final String traceString;
    final Map<Integer, Integer> variableHashCodes;
    final long deadlineNanos;

    Task(ChangeProcessor processor) {
        // Kind NONE, request id 0, all references null and all flags false.
        this(processor, ValueKind.NONE, 0, null, false, null, null, false, null, null, null, false, null, null, null);
    }

    Task(ChangeProcessor processor, ValueKind kind, Integer requestId, CommandMessage message, boolean flushTracks, String appKey, String sessionId, boolean updateOnly, ExperimentState experimentState, Set<Long> trackedExperiments, Set<Long> trackedCodeBlocks, boolean hasFetchedBaselineConfig, EvaluationContext evaluationContext, String traceString, Map<Integer, Integer> variableHashCodes) {
        this.processor = processor;
        this.kind = kind;
        this.requestId = requestId;
        this.message = message;
        this.flushTracks = flushTracks;
        this.appKey = appKey;
        this.sessionId = sessionId;
        // The updateOnly argument is stored as force.
        this.force = updateOnly;
        this.experimentState = experimentState;
        this.trackedExperiments = trackedExperiments;
        this.trackedCodeBlocks = trackedCodeBlocks;
        this.hasFetchedBaselineConfig = hasFetchedBaselineConfig;
        this.evaluationContext = evaluationContext;
        this.traceString = traceString;
        this.variableHashCodes = variableHashCodes;
        // Example: a task created at nanoTime T gets the deadline T + 100,000,000.
        this.deadlineNanos = System.nanoTime() + DEBOUNCE_NANOS;
    }
}
