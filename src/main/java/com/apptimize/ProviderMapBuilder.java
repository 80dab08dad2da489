/*
 * Collects named flag holders into a map and hands that map to a new `FlagHolderRegistry`.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

public class ProviderMapBuilder {


    public ProviderMapBuilder() {
    }

    public ProviderMapBuilder register(String key, FlagHolder<?> provider) {
        // Registering an existing key replaces the earlier holder; `HashMap` also accepts a null
        // key.
        providers.put(key, provider);
        return this;
    }
    public FlagHolderRegistry build() {
        // Passes the builder's map to the registry; whether the registry copies it depends on
        // `FlagHolderRegistry`.
        return new FlagHolderRegistry(providers);
    }

    private Map<String, FlagHolder<?>> providers = new HashMap<>();
}
