/*
 * Resets the method hook registry's usable and configured flags when this class loads. Activating
 * with any method id first runs the registry's GC check, then marks it configured.
 */
package com.apptimize;

class AmBootstrap {

    static {
        MethodHookRegistry.usable = false;
        MethodHookRegistry.configured = false;
    }

    private AmBootstrap() {

    }

    private static void activate(String methodId) {
        MethodHookRegistry.runGcIfNeeded();
        MethodHookRegistry.configured = true;
    }

    static void activateMethod(String methodId) {
        activate(methodId);
    }
}
