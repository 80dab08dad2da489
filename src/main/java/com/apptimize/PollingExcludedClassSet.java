/*
 * A set of class names that starts out holding PollingThread's own name.
 */
package com.apptimize;

import java.util.HashSet;

final class PollingExcludedClassSet extends HashSet<String> {
    PollingExcludedClassSet() {
        add(PollingThread.class.getName());
    }
}
