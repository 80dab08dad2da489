/*
 * Once an adapter has been set on an AdapterView, passes that view on to the scroll hooks'
 * listeners. Other targets are ignored.
 */
package com.apptimize;

import android.widget.AdapterView;

// Runs after setAdapter on an adapter view.
class AdapterHook implements MethodHookRegistry.Hook {
    final AdapterScrollHooks hooks;

    AdapterHook(AdapterScrollHooks hooks) {
        this.hooks = hooks;
    }

    @Override
    public void afterCall(Object target, Object[] args) {
        if (target instanceof AdapterView) {
            hooks.notifyListeners((AdapterView<?>) target);
        }
    }
}
