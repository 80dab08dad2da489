/*
 * An immutable map from flag name to its holder.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

// The flag holders by name, fixed when built.
public class FlagHolderRegistry {
    final Map<String, FlagHolder<?>> holders;

    FlagHolderRegistry(Map<String, FlagHolder<?>> holders) {
        // Copies the map first, so later changes to the caller's map do not show here. The holders
        // themselves are shared and stay writable.
        this.holders = Collections.unmodifiableMap(new HashMap<String, FlagHolder<?>>(holders));
    }
}
