/*
 * Applies bindings only when the node is still attached to the same view.
 */
package com.apptimize;

import android.view.View;

// After an update, applies the node's values to its view on the main thread.
class LayoutTask implements Runnable {
    final ViewBinding node;
    final View view;

    LayoutTask(ViewBinding node, View view) {
        this.node = node;
        this.view = view;
    }

    @Override
    public void run() {
        // Compares by identity. If the reference now holds a different view or has been cleared,
        // nothing is applied.
        if (node.getViewRef().get() == view) {
            node.applyAllBindings();
        }
    }
}
