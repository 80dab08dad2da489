/*
 * Adds an experiment only when the current branchFilter reports it enabled.
 */
package com.apptimize;

// Adds each enabled experiment to the pass's EnabledExperimentsBuilder.
class EnabledExperimentCollector extends ExperimentVisitor {
    private final EnabledExperimentsBuilder builder;
    /**
     * Not set by the constructor; it must be assigned before the first visit or visitExperiment
     * throws a NullPointerException.
     */
    BranchFilter branchFilter;

    EnabledExperimentCollector(EnabledExperimentsBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean visitExperiment(Experiment experiment) {
        if (branchFilter.isEnabled()) {
            builder.add(experiment);
        }
        // Returns true whether or not the experiment was added.
        return true;
    }
}
