/*
 * Maps experiment ids to keys in the order they were first added.
 */
package com.apptimize;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

// Collects the keys of the experiments that a pass enabled, by id.
class EnabledExperimentsBuilder {
    /**
     * Adding the same id again replaces its key but keeps its original place in the order.
     */
    private final Map<Long, String> experiments = new LinkedHashMap<>();

    static EnabledExperimentsBuilder create() {
        return new EnabledExperimentsBuilder();
    }

    void add(Experiment experiment) {
        experiments.put(experiment.getId(), experiment.getKey());
    }

    Map<Long, String> build() {
        // Returns a read-only copy, so later adds do not change a map already built.
        return Collections.unmodifiableMap(new LinkedHashMap<>(experiments));
    }
}
