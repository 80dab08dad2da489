/*
 * Bundles a view, the inspector and a value map keyed by property binding for one node's snapshot
 * step.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

// What TreeSnapshot.forChild needs of a node: its view, the registry, and the node's values to fill.
class NodeDataContext {
    final ViewInspector inspector;
    final View view;
    /**
     * Stored by reference, so values put here are seen by whoever created the map.
     */
    final Map<ViewPropertyBinding<?, ?, ?>, Object> pendingValues;

    NodeDataContext(ViewInspector inspector, View view, Map<ViewPropertyBinding<?, ?, ?>, Object> pendingValues) {
        this.inspector = inspector;
        this.view = view;
        this.pendingValues = pendingValues;
    }
}
