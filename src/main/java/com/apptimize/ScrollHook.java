/*
 * Method hook whose after-call step tells the adapter scroll listeners about the target view.
 * Targets that are not AdapterView instances are skipped, and the access tag is not kept.
 */
package com.apptimize;

import android.widget.AdapterView;

// Runs after a scroll/selection method on a list, grid or gallery.
class ScrollHook implements MethodHookRegistry.Hook {
    final AdapterScrollHooks hooks;

    ScrollHook(AdapterScrollHooks hooks, AccessTag tag) {
        this.hooks = hooks;
    }

    @Override
    public void afterCall(Object target, Object[] args) {
        if (target instanceof AdapterView) {
            hooks.notifyListeners((AdapterView<?>) target);
        }
    }
}
