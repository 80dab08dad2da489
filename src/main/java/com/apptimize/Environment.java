/*
 * Each constant exposes itself to targeting as a one-entry map, for example TEST gives
 * "environment" = "test", lower-cased with Locale.US so the device locale cannot change it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Map;

// Where the SDK runs: picks the event database and is a value that targeting can read.
enum Environment {
    PRODUCTION, TEST;

    Map<String, Object> getValues() {
        return Collections.<String, Object>singletonMap("environment", name().toLowerCase(java.util.Locale.US));
    }
}
