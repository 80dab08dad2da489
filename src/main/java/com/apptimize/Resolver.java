/*
 * Keeps the latest evaluation of a dependency list as an unmodifiable map, published through a
 * volatile field so readers see a whole map.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// Evaluates a config's dependencies once per pass; the result goes into the EvaluationContext.
class Resolver {
    private volatile Map<Object, Boolean> resolution = Collections.emptyMap();

    /**
     * Only Criterion entries are evaluated and kept; other objects and a null list add nothing.
     * Each call replaces the previous map, so [c1, "x"] gives {c1: result of c1}.
     */
    void resolve(Iterable<?> dependencies, EvaluationContext context) {
        final Map<Object, Boolean> result = new HashMap<>();
        if (dependencies != null) {
            for (Object dependency : dependencies) {
                if (dependency instanceof Criterion) {
                    result.put(dependency, ((Criterion) dependency).evaluate(context));
                }
            }
        }
        resolution = Collections.unmodifiableMap(result);
    }

    Map<Object, Boolean> getResolution() {
        return resolution;
    }
}
