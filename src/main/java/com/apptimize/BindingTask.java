/*
 * Writes a node's pending value for one property back to the view while the node is flagged as in
 * update.
 */
package com.apptimize;

import android.view.View;

// Re-writes the node's stored value for one property, after the app called its setter.
class BindingTask implements Runnable {
    final ViewBinding node;
    final ViewPropertyBinding property;
    final View view;

    BindingTask(ViewBinding node, ViewPropertyBinding property, View view) {
        this.node = node;
        this.property = property;
        this.view = view;
    }

    @Override
    public void run() {
        // The earlier flag is saved and restored rather than cleared, so an enclosing update stays
        // marked when this runs inside one; the finally block restores it even when the write
        // throws.
        boolean wasUpdating = node.inUpdate;
        node.inUpdate = true;
        try {
            property.write(view, node.pendingValues.get(property));
        } finally {
            node.inUpdate = wasUpdating;
        }
    }
}
