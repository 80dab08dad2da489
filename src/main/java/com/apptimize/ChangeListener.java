package com.apptimize;

import java.util.Map;

public interface   ChangeListener {
    void onChange(int event, ExperimentState state, Snapshot snapshot, Map<Integer, Integer> map);
}
