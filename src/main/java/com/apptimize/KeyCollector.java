/*
 * Walks the config tree and gathers the key of each experiment that passes targeting or the
 * variant filter.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

// Collects the keys of the experiments that are targeted or already tracked.
class KeyCollector extends ExperimentVisitor {
    VariantFilter variantFilter;
    TargetingEvaluator targetingFilter;
    final Set<String> keys = new HashSet<>();

    /**
     * Both filter fields must be assigned before the walk, otherwise the first experiment throws
     * NullPointerException. Always returns true, so the walk continues, and the set drops repeated
     * keys.
     */
    @Override
    public boolean visitExperiment(Experiment experiment) {
        if (targetingFilter.isVisible() || variantFilter.accepts()) {
            keys.add(experiment.getKey());
        }
        return true;
    }
}
