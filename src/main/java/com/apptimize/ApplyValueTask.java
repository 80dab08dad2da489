/*
 * Holds everything one deferred write needs, and run() performs that write.
 */
package com.apptimize;

import android.view.View;

// Writes one value to a view on the main thread, with the node marked as updating.
class ApplyValueTask implements Runnable {
    final ViewBinding node;
    final ViewPropertyBinding property;
    final View view;
    final Object value;

    ApplyValueTask(ViewBinding node, ViewPropertyBinding property, View view, Object value) {
        this.node = node;
        this.property = property;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        // The previous flag is saved and restored in finally. A nested write therefore leaves an
        // outer true flag intact, and a write that throws does not leave the flag stuck.
        boolean wasUpdating = node.inUpdate;
        node.inUpdate = true;
        try {
            property.write(view, value);
        } finally {
            node.inUpdate = wasUpdating;
        }
    }
}
