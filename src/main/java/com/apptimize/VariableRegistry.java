/*
 * Process-wide static store. add appends each variable under its full name, keeping duplicates in
 * declaration order, and getAll returns a copy. Both lock on the class, so an add and a copy never
 * interleave.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// All ApptimizeVars the app declared, by full name (a name may be declared more than once).
class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new HashMap<String, List<ApptimizeVar>>();

    static synchronized void add(ApptimizeVar<?> variable) {
        String key = VarAccessor.getFullName(variable);
        List<ApptimizeVar> list = variables.get(key);
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            variables.put(key, list);
        }
        list.add(variable);
    }

    static synchronized Map<String, List<ApptimizeVar>> getAll() {
        Map<String, List<ApptimizeVar>> copy = new HashMap<String, List<ApptimizeVar>>();
        for (Map.Entry<String, List<ApptimizeVar>> entry : variables.entrySet()) {
            // Each list is copied as well, so later adds never reach the caller's copy and the
            // caller's edits never reach the registry.
            copy.put(entry.getKey(), new ArrayList<ApptimizeVar>(entry.getValue()));
        }
        return copy;
    }
}
