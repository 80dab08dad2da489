/*
 * Keeps, in one final field, the map reference that getEntries returns at construction time.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

// The entries of an ExperimentRegistry at the moment it was taken.
class RegistrySnapshot {
    final Map<String, Set<String>> entries;

    RegistrySnapshot(ExperimentRegistry registry) {
        entries = registry.getEntries();
    }
}
