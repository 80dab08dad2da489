/*
 * Queues configuration tasks from callers, merges whatever piles up into one task, and evaluates
 * the active configuration into experiment results on a background worker. enqueueTask adds to
 * pendingTasks and starts a DrainTasksRunnable only when running flips from false to true, so one
 * drain loop serves each burst of tasks. drainTasks folds tasks through mergeTask, which may
 * switch currentState between primaryState and secondaryState, and then hands the merged task to
 * applyTask. applyTask calls processFetch or processUpdate, which block in awaitProviders until
 * every StateProvider calls back, then build results through visitor pipelines and publish them
 * with postUpdate.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ChangeProcessor {

    static final String TAG = ChangeProcessor.class.getSimpleName();

    /**
     * Log message prefixes, looked up by position and decoded once when the class initialises.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    private final String apiKey;
    private final String sessionId;
    private final Environment environment;
    private final AppConfig sdkContext;
    /**
     * primaryState and secondaryState are the two stores that currentState can point at; whichever
     * one it holds is the store read and written by fetch and update processing.
     */
    private final SessionStore primaryState;
    private final SessionStore secondaryState;

    private final ResponseCache responseCache;
    private final List<StateProvider> providers;
    private final Resolver resolver;

    /**
     * Last ExperimentSet published; applyTask compares it by reference to report an unchanged set
     * as null.
     */
    private final AtomicReference<ExperimentSet> lastResult = new AtomicReference<>();

    /**
     * Copy-on-write, so listeners can be added from any thread while another thread iterates the
     * list.
     */
    final List<ChangeListener> observers = new CopyOnWriteArrayList<>();

    private final AtomicReference<SessionStore> currentState = new AtomicReference<>();

    /**
     * Starts with primaryState active; mergeTask later switches the active store as session-change
     * tasks arrive.
     */
    public ChangeProcessor(AppConfig sdkContext,
                           SessionStore primaryState,
                           SessionStore secondaryState,
                           List<StateProvider> providers,
                           ResponseCache responseCache,
                           Resolver resolver,
                           String apiKey,
                           String sessionId,
                           Environment environment) {

        this.primaryState = primaryState;
        this.secondaryState = secondaryState;
        currentState.set(primaryState);
        this.providers = providers;
        this.responseCache = responseCache;
        this.resolver = resolver;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
        this.sdkContext = sdkContext;
        this.environment = environment;

        // A record left in secondaryState makes secondary the active store from the start, and the
        // store returned by the swap is cleared.
        if (secondaryState.getRecord() != null) {
            ObjectUtils.swap(currentState, secondaryState).clear();
        }
    }

    public void addObserver(ChangeListener listener) {
        observers.add(listener);
    }

    /**
     * Synchronized so the add and the running check cannot interleave with drainTasks' empty-queue
     * check, which holds the same lock; without that, a task added just as the worker stops could
     * be left with no worker to run it. compareAndSet schedules a new worker only when none is
     * running.
     */
    public synchronized void enqueueTask(ValueKind kind,
                                         Integer requestId,
                                         CommandMessage message,
                                         boolean flushTracks,
                                         String appKey,
                                         String sessionId,
                                         boolean updateOnly,
                                         ExperimentState experimentState,
                                         Set<Long> trackedExperiments,
                                         Set<Long> trackedCodeBlocks,
                                         boolean hasFetchedBaselineConfig,
                                         EvaluationContext evaluationCtx,
                                         String traceString,
                                         Map<Integer, Integer> variableHashCodes) {

        Task task = new Task(this, kind, requestId, message, flushTracks, appKey, sessionId, updateOnly, experimentState, trackedExperiments, trackedCodeBlocks, hasFetchedBaselineConfig, evaluationCtx, traceString, variableHashCodes);
        pendingTasks.add(task);

        if (running.compareAndSet(false, true)) {
            TaskExecutors.background.execute(new DrainTasksRunnable(this));
        }
    }

    /**
     * Clears only the secondary store; currentState keeps pointing at whichever store is active.
     */
    public void refresh() {
        secondaryState.clear();
    }

    private final ConcurrentLinkedQueue<Task> pendingTasks = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Runs on the background worker. Each outer pass takes one task, keeps merging later arrivals
     * until the last polled task's deadline passes with nothing queued, then applies the single
     * merged task, so a burst of enqueues costs one evaluation.
     */
    final void drainTasks() {
        final boolean flag = DebugFlags.enabled;
        while (true) {
            Task task;
            // Polling and clearing running happen under the instance lock, matching enqueueTask,
            // so a concurrent enqueue either lands in this poll or starts a fresh worker.
            synchronized (ChangeProcessor.this) {
                task = pendingTasks.poll();
                if (task == null) {
                    running.set(false);
                    return;
                }
            }

            // A blank Task is the receiver, so the first merge has fallbacks for appKey, force and
            // experimentState.
            Task merged = mergeTask(new Task(this), task);

            while (true) {
                Task next = pendingTasks.peek();
                if (next == null) {
                    // Batching stops once the queue is empty and less than 0.1 ms remains before
                    // the last task's deadline.
                    long wait1 = ObjectUtils.remainingNanos(task.deadlineNanos, System.nanoTime());
                    if (wait1 < 100000 /* 0.1ms */) {
                        break;
                    }
                }

                while (true) {
                    next = pendingTasks.peek();
                    if (next == null) {
                        break;
                    }

                    // Only this worker polls, so a task seen by peek is still there to poll.
                    task = pendingTasks.poll();
                    merged = mergeTask(merged, task);
                    if (flag) {
                        break;
                    }
                }
                long drainedWait = ObjectUtils.remainingNanos(task.deadlineNanos, System.nanoTime());
                if (drainedWait > 0) {
                    // Splits the wait into milliseconds and leftover nanoseconds for Thread.sleep;
                    // 3,500,000 ns left gives sleepMs 3 and sleepNs 500000. An interrupt only cuts
                    // the sleep short.
                    long sleepMs = drainedWait / 1_000_000;
                    int sleepNs = (int) (drainedWait - sleepMs * 1_000_000);
                    try {
                        Thread.sleep(sleepMs, sleepNs);
                    } catch (InterruptedException ignored) {
                    }
                }
                if (flag) {
                    break;
                }
            }

            // Now it's time to process
            applyTask(merged);
        }
    }

    /**
     * Folds task into receiver and returns a new Task. The kind is mapped through
     * ValueKindSwitch.ordinals: cases 1 to 3 save a session record or switch the active store and
     * turn into STATE_CHANGED, and cases 4 to 6 carry the task's own kind and message forward.
     * Other fields take the latest task's values, with the fallbacks listed in the final
     * constructor call.
     */
    private Task mergeTask(Task receiver, Task task) {
        ApptimizeLogger.verbose(TAG, STRINGS[8] + task.requestId);
        ValueKind kind = task.kind;
        CommandMessage command = null;
        // Starts as the task's flushTracks; case 3 replaces it with the restored record's flag.
        boolean hasFetchedConfig = task.flushTracks;
        Set<Long> trackedExperiments = task.trackedExperiments;
        Set<Long> trackedCodeBlocks = task.trackedCodeBlocks;

        switch (ValueKindSwitch.ordinals[task.kind.ordinal()]) {
            case 1: {
                final SessionRecord local = new SessionRecord(sessionId, task.appKey, task.sessionId, sdkContext.getClientInfo().getName(), sdkContext.getClientInfo().getVersion(), task.message, task.trackedExperiments, task.trackedCodeBlocks, ObjectUtils.currentTime(), task.flushTracks);
                // The record always goes to primaryState; it only takes part in the merge when
                // primary is the active store, otherwise the receiver comes back unchanged and
                // this task adds nothing.
                this.primaryState.save(local);
                if (currentState.get() != primaryState) {
                    ApptimizeLogger.verbose(TAG, STRINGS[9]);
                    return receiver;
                }
                kind = ValueKind.STATE_CHANGED;
                command = task.message;
                break;
            }
            case 2: {
                // Makes secondary the active store and clears and resets the store that the swap
                // returns.
                final SessionStore cursor = ObjectUtils.swap(this.currentState, this.secondaryState);
                ApptimizeLogger.debug(TAG, STRINGS[10]);
                cursor.clear();
                cursor.reset();
                kind = ValueKind.STATE_CHANGED;
                command = task.message;
                break;
            }
            case 3: {
                // Empties the secondary store and switches back to primary, taking the command,
                // flush flag and tracked sets from the record that the swap yields; with no
                // record, the command stays null and the flag false.
                secondaryState.clear();
                final SessionRecord local = ObjectUtils.swap(currentState, primaryState).getRecord();
                kind = ValueKind.STATE_CHANGED;
                if (local != null) {
                    command = (CommandMessage) local.getConfig();
                }

                hasFetchedConfig = local != null && local.shouldFlushTracks();
                if (local != null) {
                    trackedExperiments = local.getTrackedExperiments();
                }
                if (local != null) {
                    trackedCodeBlocks = local.getTrackedCodeBlocks();
                }
                break;
            }
            case 4:
            case 5:
            case 6:
                // A state change earlier in the batch wins over later fetch or update tasks: a
                // STATE_CHANGED receiver followed by a task of kind 4 still gives STATE_CHANGED.
                kind = receiver.kind == ValueKind.STATE_CHANGED ? ValueKind.STATE_CHANGED : task.kind;
                command = task.message;
                break;
            default:
                break;
        }

        ApptimizeLogger.verbose(TAG, STRINGS[11] + kind);

        // appKey falls back to the receiver's when the task's is null or empty, force is true if
        // either side set it, and experimentState prefers the task's non-null value.
        return new Task(this, kind, task.requestId,
                command,
                hasFetchedConfig,
                task.appKey == null || task.appKey.isEmpty() ? receiver.appKey : task.appKey,
                task.sessionId,
                receiver.force || task.force,
                task.experimentState != null ? task.experimentState : receiver.experimentState,
                trackedExperiments,
                trackedCodeBlocks,
                task.hasFetchedBaselineConfig,
                task.evaluationContext,
                task.traceString,
                task.variableHashCodes);
    }

    /**
     * Only ordinals 4 and 5 produce a result; ordinals 1 to 3 and 6 are just logged. Each call
     * posts exactly one update for task.requestId, carrying either the new result or nulls when
     * processing produced nothing.
     */
    private void applyTask(Task task) {
        final boolean flag = DebugFlags.enabled;
        ApptimizeLogger.verbose(TAG, STRINGS[7] + task.requestId);

        UpdateResult result = null;

        switch (ValueKindSwitch.ordinals[task.kind.ordinal()]) {
            case 4:
                result = processFetch(task);
                break;
            case 5:
                result = processUpdate(task);
                break;
            case 6:
                if (!flag) {
                    break;
                }
                // fall through
            case 1:
            case 2:
            case 3:
                ApptimizeLogger.debug(TAG, STRINGS[6] + task.kind);
                break;
            default:
                break;
        }

        if (result != null) {
            // getAndSet swaps in the new set; if it is the same reference as before, null is
            // posted as the set to mean it has not changed.
            final ExperimentSet priorState = this.lastResult.getAndSet(result.experimentSet);
            postUpdate(task.requestId, result.experimentState, currentState.get().hasFetchedBaselineConfig(), result.experimentSet == priorState ? null : result.experimentSet, task.variableHashCodes);
            ApptimizeLogger.info(TAG, STRINGS[4] + ExperimentSet.toJsonString(lastResult.get()));
            ApptimizeLogger.verbose(TAG, STRINGS[5]);
            if (!flag) {
                return;
            }

        }

        // Reached when no result was produced, so listeners still hear back for this requestId,
        // with a null state and a null set.
        postUpdate(task.requestId, null, currentState.get().hasFetchedBaselineConfig(), null, task.variableHashCodes);
    }

    /**
     * Returns null when the task has no message or a provider reports failure. Otherwise the
     * incoming command replaces the stored one only if it wins the version check below, and
     * evaluation runs on whichever command wins while the incoming record is passed on as the
     * result's record.
     */
    private UpdateResult processFetch(Task task) {
        final CommandMessage current;
        final SessionRecord incomingRecord;
        final int nextVersion;
        if (task.message != null) {
            final SessionStore store = currentState.get();

            final CommandMessage incomingCommand = task.message;

            incomingRecord = new SessionRecord(
                    sessionId,
                    task.appKey,
                    task.sessionId,
                    sdkContext.getClientInfo().getName(),
                    sdkContext.getClientInfo().getVersion(),
                    incomingCommand,
                    task.trackedExperiments,
                    task.trackedCodeBlocks,
                    ObjectUtils.currentTime(),
                    task.flushTracks);

            nextVersion = incomingCommand.getVersion();
            final SessionRecord storedRecord = store.getRecord();
            final boolean override = task.force;

            // Stored v5 against incoming v5 with the same fingerprint and checksum keeps the
            // stored config; incoming v6 is saved; incoming v4 keeps the stored config even if its
            // fingerprint differs. force, an empty store or a stored record without config always
            // saves.
            if (override || storedRecord == null || storedRecord.getConfig() == null ||
                    ((nextVersion >= storedRecord.getConfig().getVersion()) &&
                            (nextVersion > storedRecord.getConfig().getVersion() ||
                                    !ObjectUtils.equal(incomingRecord.getFingerprint(), storedRecord.getFingerprint()) ||
                                    !ObjectUtils.equal(incomingRecord.getChecksum(), storedRecord.getChecksum())))) {
                ApptimizeLogger.verbose(TAG, STRINGS[15]);
                store.save(incomingRecord);
                current = incomingCommand;
            } else {
                // The stored configuration is newer or identical, so it stays in use.
                ApptimizeLogger.verbose(TAG, STRINGS[13]);
                current = (CommandMessage) storedRecord.getConfig();
                if (DebugFlags.enabled) {
                    ApptimizeLogger.verbose(TAG, STRINGS[15]);
                    store.save(incomingRecord);
                }
            }
        } else {
            ApptimizeLogger.error(TAG, STRINGS[14]);
            return null;
        }

        // Providers are notified with the incoming message, even when the stored command is the
        // one evaluated.
        if (!awaitProviders(ProviderPhase.FETCH, task.message, task.evaluationContext)) {
            ApptimizeLogger.error(TAG, STRINGS[12]);
            return null;
        }

        // buildResult calls withVersion again using the chosen command's version.
        return buildResult(current, task.experimentState, incomingRecord, task.trackedCodeBlocks, task.hasFetchedBaselineConfig, task.evaluationContext.withVersion(nextVersion), task.traceString);
    }

    /**
     * Evaluates the config already held by the active store. Returns null if there is no record,
     * its config is not a CommandMessage, a provider fails, or the store changes to a higher
     * version while providers run.
     */
    private UpdateResult processUpdate(Task task) {
        final SessionStore store = currentState.get();
        final SessionRecord storedState = store.getRecord();
        if (storedState == null) {
            ApptimizeLogger.warning(TAG, STRINGS[3]);
            return null;
        }

        final ConfigNode incoming = storedState.getConfig();
        if (!(incoming instanceof CommandMessage)) {
            ApptimizeLogger.warning(TAG, STRINGS[0]);
            return null;
        }

        final CommandMessage newCommand = (CommandMessage) incoming;

        if (!awaitProviders(ProviderPhase.UPDATE, newCommand, task.evaluationContext)) {
            ApptimizeLogger.error(TAG, STRINGS[1]);
            return null;
        }

        ApptimizeLogger.error(TAG, STRINGS[2]);

        // The store is read again after the wait: evaluating v7 while the store now holds v8
        // returns null, so applyTask posts nulls rather than stale values.
        final SessionRecord reverifyRecord = store.getRecord();
        if (reverifyRecord == null || reverifyRecord.getConfig() == null ||
                (reverifyRecord.getConfig().getVersion() > incoming.getVersion())) {
            return null;
        }

        return buildResult(newCommand, task.experimentState, storedState, task.trackedCodeBlocks, task.hasFetchedBaselineConfig, (task.evaluationContext), task.traceString);
    }

    /**
     * Resolves dependencies into a context that also carries the resolution and environment
     * values, then runs the legacy and current visitor pipelines to fill maps of rules, variants,
     * personalization and experiment values. It adds conditional items, carries over unproduced
     * previous values and refreshes responseCache before packaging state and set.
     */
    private UpdateResult buildResult(CommandMessage message,
                                     ExperimentState experimentState,
                                     SessionRecord record,
                                     Set<Long> trackedCodeBlocks,
                                     boolean hasFetchedBaselineConfig,
                                     EvaluationContext context,
                                     String traceString) {
        final boolean flag = DebugFlags.enabled;
        final List<Value> values = new ArrayList<>(experimentState.getTests());
        final Map<Long, Value> previousValues = experimentState.getVariantsById();
        final EvaluationContext versioned = context.withVersion(message.getVersion());
        resolver.resolve(message.getDependencies(), versioned);
        final EvaluationContext resolved = versioned.withResolution(resolver.getResolution()).withEnvironment(environment.getValues());
        final Map<String, NamedElement> rules = new HashMap<>();
        final Map<String, NamedElement> legacyVariants = new HashMap<>();
        final Map<String, Long> personalization = new HashMap<>();
        final Map<Long, Value> experiments = new HashMap<>();
        final Set<Long> trackedExperiments = new HashSet<>();
        final List<ExperimentItem> items = new ArrayList<>();
        final EnabledExperimentsBuilder builder = EnabledExperimentsBuilder.create();
        // allMatch treats null requirements as met, so only evaluated requirements can block
        // conditional items.
        final boolean requirementsFailed = !allMatch(message.getRequirements(), resolved);

        // The legacy pipeline runs when no code blocks are tracked or when the baseline config has
        // been fetched.
        if (trackedCodeBlocks.isEmpty() || hasFetchedBaselineConfig) {
            buildLegacyPipeline(message, legacyVariants, personalization, items, resolved, sdkContext);
        }

        final Set<String> keys = collectKeys(message, trackedCodeBlocks, resolved);
        buildPipeline(message, previousValues, experiments, rules, trackedExperiments, personalization, items, builder, trackedCodeBlocks, resolved, apiKey, sessionId, sdkContext);

        for (ConditionalItem item : message.getConditionalItems()) {
            // An item whose all-conditions list is empty always matches, since allMatch returns
            // true for no criteria; an empty any-conditions list never does.
            if ((anyMatches(item.getAnyConditions(), resolved) || allMatch(item.getAllConditions(), resolved)) && !requirementsFailed) {
                items.add(item.getItem());
            }
            if (flag) {
                break;
            }
        }

        // Values no longer produced by the pipeline are carried over.
        for (Map.Entry<Long, Value> entry : previousValues.entrySet()) {
            // A previous value whose id the pipeline did not produce this time is kept in the new
            // state's test list.
            if (!experiments.containsKey(entry.getKey())) {
                values.add(entry.getValue());
            }
            if (flag) {
                break;
            }
        }

        responseCache.update(builder.build());
        // The new state's third argument is always -1L here.
        final ExperimentState state = new ExperimentState(experiments, values, -1L);
        final ExperimentSet set = new ExperimentSet(record, rules, legacyVariants, personalization, trackedExperiments, trackedCodeBlocks, keys, items, traceString, currentState.get().hasFetchedBaselineConfig());
        return new UpdateResult(this, state, set);
    }

    /**
     * Calls every provider with a ProviderCallback that shares one latch, sized to the number of
     * providers, and one success flag, then blocks the drain thread until the latch reaches zero.
     * With no providers the count starts at 0 and true comes back at once. The result is the
     * shared flag, which starts true.
     */
    private boolean awaitProviders(ProviderPhase phase,
                                   ConfigNode target,
                                   EvaluationContext context) {
        final boolean flag = DebugFlags.enabled;
        final CountDownLatch wait = new CountDownLatch(this.providers.size());
        final AtomicBoolean success = new AtomicBoolean(true);
        for (StateProvider provider : providers) {
            provider.onStateChange(phase, target, context, new ProviderCallback(this, wait, success));
            if (flag) {
                break;
            }
        }

        while (wait.getCount() > 0) {
            try {
                wait.await();
            } catch (InterruptedException e) {
                // An interrupt does not end the wait; the loop waits again while the count is
                // above zero.
                if (!flag) {
                    continue;
                }
            }
            break;
        }
        return success.get();
    }

    /**
     * A criterion returning null counts as no match; an empty list gives false.
     */
    private static boolean anyMatches(List<Criterion> criterions, EvaluationContext context) {
        for (Criterion criterion : criterions) {
            Boolean result = criterion.evaluate(context);
            if (result != null && result) {
                return true;
            }
            if (DebugFlags.enabled) {
                return false;
            }
        }

        return false;
    }

    /**
     * Null or empty lists count as all matched; a criterion returning null counts as failed.
     */
    private static boolean allMatch(List<Criterion> criterions,
                                   EvaluationContext context) {
        if (criterions == null) {
            return true;
        }

        for (Criterion criterion : criterions) {
            Boolean result = criterion.evaluate(context);
            if (result == null || !result) {
                return false;
            }
            if (DebugFlags.enabled) {
                return true;
            }
        }

        return true;
    }

    /**
     * Visits the message once with a KeyCollector behind a variant filter for the tracked code
     * blocks and a targeting filter, so only keys of elements passing both are gathered.
     */
    private static Set<String> collectKeys(CommandMessage message,
                                               Set<Long> tracked,
                                               EvaluationContext evaluationContext) {
        final KeyCollector collector = new KeyCollector();
        final VariantFilter variantFilter = new VariantFilter(tracked);
        collector.variantFilter = variantFilter;
        final TargetingEvaluator targetingFilter = new TargetingEvaluator(evaluationContext);
        collector.targetingFilter = targetingFilter;
        final ComposedRule rule = new AcceptAllRule(collector);
        rule.add(variantFilter);
        rule.add(targetingFilter);

        message.accept(rule);

        return collector.keys;
    }

    /**
     * Wires the main visitor pipeline. The filters are shared objects: the gate,
     * enabled-experiment collector and reference collector read the same targeting, variant and
     * branch decisions that BucketingRule applies. All links must be set before the final visit,
     * and the TreeResolver pass over the message runs first so the branch filter's resolver has
     * seen the whole tree before bucketing starts.
     */
    private static void buildPipeline(CommandMessage message,
                                      Map<Long, Value> previousValues,
                                      Map<Long, Value> currentValues,
                                      Map<String, NamedElement> rules,
                                      Set<Long> trackedExperiments,
                                      Map<String, Long> personalization,
                                      List<ExperimentItem> planItems,
                                      EnabledExperimentsBuilder enabledExperiments,
                                      Set<Long> trackedCodeBlocks,
                                      EvaluationContext context,
                                      String apiKey,
                                      String sessionId,
                                      AppConfig sdkContext) {
        final ReferenceCollector collector = new ReferenceCollector(previousValues, currentValues, trackedExperiments, rules, personalization, planItems, sdkContext);

        final FilterGate gate = new FilterGate(null);
        final EnabledExperimentCollector enabledCollector = new EnabledExperimentCollector(enabledExperiments);
        // The gate runs in front of the paired reference and enabled-experiment collectors.
        final VisitorPair stack = new VisitorPair(gate, new VisitorPair(collector, enabledCollector));

        final TargetingEvaluator targetingFilter = new TargetingEvaluator(context);
        final BucketTracker bucketTracker = new BucketTracker();
        final BranchFilter branchFilter = new BranchFilter();
        final VariantFilter variantFilter = new VariantFilter(trackedCodeBlocks);
        final ExperimentTracker experimentTracker = new ExperimentTracker();

        // Bucketing is keyed by apiKey and sessionId, and the filters are added in the order
        // targeting, variant, bucket, branch, experiment tracker.
        final BucketingRule compositeRule = new BucketingRule(apiKey, sessionId, stack);
        compositeRule.add(targetingFilter);
        compositeRule.add(variantFilter);
        compositeRule.add(bucketTracker);
        compositeRule.add(branchFilter);
        compositeRule.add(experimentTracker);

        branchFilter.bucketTracker = bucketTracker;
        branchFilter.targetingFilter = targetingFilter;
        branchFilter.variantFilter = variantFilter;
        branchFilter.resolver = new TreeResolver(context, apiKey, sessionId);
        message.accept(branchFilter.resolver);
        bucketTracker.rule = compositeRule;
        gate.targetingFilter = targetingFilter;
        gate.variantFilter = variantFilter;
        gate.branchFilter = branchFilter;
        enabledCollector.branchFilter = branchFilter;
        collector.experimentTracker = experimentTracker;
        collector.flags = branchFilter;

        message.accept(compositeRule);
    }

    /**
     * Fills variants, personalization and items by visiting the message with a LegacyCollector
     * behind a targeting filter and a rule tracker, both linked back to the collector.
     */
    private static void buildLegacyPipeline(CommandMessage message,
                                            Map<String, NamedElement> variants,
                                            Map<String, Long> personalization,
                                            List<ExperimentItem> items,
                                            EvaluationContext context,
                                            AppConfig appConfig) {
        LegacyCollector collector = new LegacyCollector(variants, personalization, items, appConfig);
        LegacyRuleTracker ruleTracker = new LegacyRuleTracker();
        collector.ruleTracker = ruleTracker;
        TargetingEvaluator targetingFilter = new TargetingEvaluator(context);
        collector.targetingFilter = targetingFilter;
        message.accept(new ComposedRule(collector).add(targetingFilter).add(ruleTracker));
    }

    /**
     * Hands the result to TaskScheduler as a PostUpdateRunnable instead of notifying listeners on
     * the drain thread.
     */
    private void postUpdate(int requestId,
                            ExperimentState experimentState,
                            boolean hasFetchedBaselineConfig,
                            ExperimentSet experimentSet,
                            Map<Integer, Integer> variableHashCodesWithKeys) {
        ApptimizeLogger.verbose(TAG, STRINGS[16] + requestId);
        TaskScheduler.post(TAG, new PostUpdateRunnable(this, requestId, experimentState, experimentSet, variableHashCodesWithKeys));
    }

    // XOR-decodes an entry of the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            // The XOR key cycles through five values, picked by the character index modulo 5.
            switch (index % 5) {
                case 0:
                    key = 76;
                    break;
                case 1:
                    key = 127;
                    break;
                case 2:
                    key = 35;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 99;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        // Interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
