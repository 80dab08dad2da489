/*
 * Evaluator over Experiment nodes that answers true only for an experiment whose id is in the set.
 * accepts() reads the stored result and gives false when that result is null or FALSE.
 */
package com.apptimize;

import java.util.Set;

// Whether the experiment being walked is one of the given (already tracked) ids.
class VariantFilter extends Evaluator<Experiment, Boolean> {
    private final Set<Long> ids;

    VariantFilter(Set<Long> ids) {
        super(Experiment.class, Boolean.FALSE);
        this.ids = ids;
    }

    @Override
    protected Boolean evaluate(Experiment experiment) {
        return ids != null && ids.contains(experiment.getId());
    }

    boolean accepts() {
        return Boolean.TRUE.equals(getResult());
    }
}
