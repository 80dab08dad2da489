/*
 * Holds one shared constant, a method name kept as a string.
 */
package com.apptimize;

class MethodHooks {
    // name of the hook status method that tracing skips (hidden)
    static final String statusMethodName = "";
}
