package com.apptimize;

// Adds each enabled experiment to the pass's ConfigBuilder.
class AuxiliaryCollector extends ExperimentVisitor {
    private final ConfigBuilder builder;
    BranchFilter branchFilter;

    AuxiliaryCollector(ConfigBuilder builder) {
        this.builder = builder;
    }

    @Override
    public boolean visitExperiment(Experiment experiment) {
        if (branchFilter.isEnabled()) {
            builder.add(experiment);
        }
        return true;
    }
}
