/*
 * Wraps a registry reference as a ListenerState; the second constructor argument is not stored.
 */
package com.apptimize;

// The state of an ExperimentRegistry; the second argument is the compiler's synthetic accessor.
class RegistryState implements ListenerState {
    final ExperimentRegistry registry;

    RegistryState(ExperimentRegistry registry, Object access) {
        this.registry = registry;
    }
}
