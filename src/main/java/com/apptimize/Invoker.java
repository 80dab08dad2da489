/*
 * Defines how an outside analytics library is reached: whether it is present, its name, and two
 * ways to pass an event with properties.
 */
package com.apptimize;

import java.util.Map;

// An outside analytics library that events are forwarded to.
interface Invoker {
    boolean isAvailable();

    String getName();

    void invokeWithMap(String event, Map<String, String> properties);

    void invokeWithArray(String event, String[] keysAndValues);
}
