/*
 * Keeps a list of method-to-hook bindings and runs the matching hooks after a call made through
 * invoke. Bindings are added with hook or hookUnlessPresent and read by invoke, all under the
 * class monitor. usable is what isServiceActive reports; flush and runGcIfNeeded do nothing.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Stand-in for the run-time method hooking engine, which cannot run here: it patches no
// framework code. It records the bindings and calls their hooks when the project's own code
// invokes a bound method through invoke(..).
final class MethodHookRegistry {
    static boolean usable;
    static boolean configured;

    // Called after a hooked method ran on target.
    interface Hook {
        void afterCall(Object target, Object[] args);
    }

    /**
     * Each entry is {Method, Hook}, touched only inside static synchronized methods or
     * synchronized(MethodHookRegistry.class).
     */
    private static final List<Object[]> hooks = new ArrayList<>();

    private MethodHookRegistry() {
    }

    // Whether the hooking service is there to look up hidden framework members; never in this stand-in.
    static boolean isServiceActive() {
        return usable;
    }

    // Ends a bracket of look-ups begun with isServiceActive(); the stand-in holds nothing open.
    static void flush() {
    }

    // The stand-in patches no code, so there is no patched code to collect.
    static void runGcIfNeeded() {
    }

    static synchronized boolean hasHooks() {
        return !hooks.isEmpty();
    }

    /**
     * No duplicate check: binding the same pair twice makes its hook run twice per call.
     */
    static synchronized void hook(Method method, MethodListener listener) {
        hooks.add(new Object[] {method, listener});
    }

    static synchronized void hookUnlessPresent(Method method, Hook hook) {
        for (Object[] h : hooks) {
            // A match is the same method plus the same hook class, so a second MethodListener for
            // a bound method is dropped even when its binding differs.
            if (h[0].equals(method) && h[1].getClass() == hook.getClass()) return;
        }
        hooks.add(new Object[] {method, hook});
    }

    // Invokes method on target, then the hooks bound to it (or to a method it overrides).
    static Object invoke(Method method, Object target, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        // The method runs first; if it throws, the exception propagates and no hook runs.
        Object result = method.invoke(target, args);
        List<Hook> bound = new ArrayList<>();
        synchronized (MethodHookRegistry.class) {
            for (Object[] h : hooks) {
                Method m = (Method) h[0];
                // Matching by name, parameter types and target type means a hook bound to a
                // superclass method also fires for an override called on a subclass instance.
                if (m.getName().equals(method.getName())
                        && Arrays.equals(m.getParameterTypes(), method.getParameterTypes())
                        && m.getDeclaringClass().isInstance(target)) {
                    bound.add((Hook) h[1]);
                }
            }
        }
        // Hooks run after the lock is released, on the caller's thread, in binding order.
        for (Hook hook : bound) {
            hook.afterCall(target, args);
        }
        return result;
    }
}
