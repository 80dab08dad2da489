/*
 * Callback interface that receives an integer event code, an experiment state, an experiment-set
 * snapshot and an integer-to-integer map.
 */
package com.apptimize;

import java.util.Map;

public interface   ChangeListener {
    void onChange(int event, ExperimentState state, ExperimentSet snapshot, Map<Integer, Integer> map);
}
