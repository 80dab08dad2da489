package com.apptimize;

// The state object a synced owner hands out (ExperimentRegistry.getState).
interface ListenerState {
}
