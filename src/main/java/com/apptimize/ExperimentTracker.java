/*
 * Passes each Experiment through unchanged as its result, and getExperiment reads that result back
 * through getResult.
 */
package com.apptimize;

// Pipeline evaluator: the experiment currently being walked (read by ReferenceCollector).
class ExperimentTracker extends Evaluator<Experiment, Experiment> {
    ExperimentTracker() {
        super(Experiment.class, null);
    }

    @Override
    protected Experiment evaluate(Experiment experiment) {
        return experiment;
    }

    Experiment getExperiment() {
        return getResult();
    }
}
