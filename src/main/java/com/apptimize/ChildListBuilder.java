/*
 * Returns a view group's child drawing order as a JSON array of child indices.
 */
package com.apptimize;

import android.view.ViewGroup;

import org.json.JSONArray;

// The order in which a view group draws its children, as child indices.
final class ChildListBuilder {
    private ChildListBuilder() {
    }

    static JSONArray build(ViewGroup group) {
        JSONArray order = new JSONArray();
        for (int i = 0; i < group.getChildCount(); i++) {
            // Entry i is the index of the child drawn i-th: three children drawn in reverse give
            // [2,1,0], and an empty group gives an empty array.
            order.put(group.getChildDrawingOrder(i));
        }
        return order;
    }
}
