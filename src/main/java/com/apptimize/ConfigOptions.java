/*
 * Each options object is immutable, and one process-wide instance is in force. Readers call
 * current(); to change options, build a new object and pass it to setCurrent.
 */
package com.apptimize;

// Runtime options: SDK and settings-storage switches, upload retry base and maximum delay (ms). current() is the options in force.
class ConfigOptions {
    /**
     * Volatile, so a setCurrent on one thread is seen by current() on any other. The defaults turn
     * both switches on, with a 60 s base delay and a 15 min maximum delay.
     */
    private static volatile ConfigOptions current = new ConfigOptions(true, true, 60000, 900000);
    private final boolean enabled, storageEnabled;
    private final long baseDelay, maxDelay;

    ConfigOptions(boolean enabled, boolean storageEnabled, long baseDelay, long maxDelay) {
        this.enabled = enabled;
        this.storageEnabled = storageEnabled;
        this.baseDelay = baseDelay;
        this.maxDelay = maxDelay;
    }

    boolean isEnabled() {
        return enabled;
    }

    boolean isStorageEnabled() {
        return storageEnabled;
    }

    static ConfigOptions current() {
        return current;
    }

    static void setCurrent(ConfigOptions options) {
        current = options;
    }

    long getBaseDelay() {
        return baseDelay;
    }

    long getMaxDelay() {
        return maxDelay;
    }
}
