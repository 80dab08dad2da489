/*
 * Immutable holder that returns a ChangeProcessor, an ExperimentState and an ExperimentSet
 * together as one value; it checks nothing, so any of them may be null.
 */
package com.apptimize;

class UpdateResult {
    final ChangeProcessor processor;
    final ExperimentState experimentState;
    final ExperimentSet experimentSet;

    UpdateResult(ChangeProcessor processor, ExperimentState experimentState, ExperimentSet experimentSet) {
        this.processor = processor;
        this.experimentState = experimentState;
        this.experimentSet = experimentSet;
    }
}
