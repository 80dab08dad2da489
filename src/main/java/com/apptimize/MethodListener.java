/*
 * Links one view property binding and its setter to the controller; the registry calls afterCall
 * once that setter has run.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Hook on a bound setter: tells the controller which view's property the app just set.
class MethodListener implements MethodHookRegistry.Hook {
    final ViewInspector.Controller callback;
    final ViewPropertyBinding binding;
    final Method method;

    MethodListener(ViewInspector.Controller callback, ViewPropertyBinding binding, Method method) {
        this.callback = callback;
        this.binding = binding;
        this.method = method;
    }

    @Override
    public void afterCall(Object target, Object[] args) {
        // The arguments are ignored; the controller gets the target view, the binding and the
        // method.
        callback.onMethodInvoked(target, binding, method);
    }
}
