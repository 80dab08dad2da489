/*
 * Takes a copy of the registry at the moment current() runs and keeps, for each full name, the
 * first variable declared under it; later declarations are not seen.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The declared variables at one moment, one per full name.
class VariableSource {
    private final Map<String, ApptimizeVar<Object>> byName = new HashMap<String, ApptimizeVar<Object>>();

    @SuppressWarnings("unchecked")
    private VariableSource(Map<String, List<ApptimizeVar>> all) {
        for (Map.Entry<String, List<ApptimizeVar>> entry : all.entrySet()) {
            // add never leaves a list empty, but an empty one is skipped here rather than failing
            // on get(0).
            if (!entry.getValue().isEmpty()) {
                byName.put(entry.getKey(), (ApptimizeVar<Object>) entry.getValue().get(0));
            }
        }
    }

    static VariableSource current() {
        return new VariableSource(VariableRegistry.getAll());
    }

    Map<String, ApptimizeVar<Object>> getVariables() {
        return byName;
    }
}
