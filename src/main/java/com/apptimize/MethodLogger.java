/*
 * Writes one debug line per traced setter call.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Debug trace of bound setter calls (SdkConstants.traceMethodCalls).
final class MethodLogger {
    private static final String TAG = MethodLogger.class.getSimpleName();

    private MethodLogger() {
    }

    static void log(ViewPropertyBinding<?, ?, ?> property, Method method) {
        // The line is the binding name, a ':', then the method's generic signature.
        ApptimizeLogger.debug(TAG, property.getName() + ':' + method.toGenericString());
    }
}
