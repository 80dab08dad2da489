/*
 * Static helpers that read a view's window location and its visible rectangle, returning them as a
 * Point offset and as a four-number JSON array.
 */
package com.apptimize;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

import org.json.JSONArray;

// On-screen geometry of a view.
final class ViewGeometry {
    private ViewGeometry() {
    }

    // What to add to the view's left/top to get its position in the window.
    static Point getOffset(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // For example, a view at (100, 250) in the window with left 20 and top 50 gives an offset
        // of (80, 200).
        return new Point(location[0] - view.getLeft(), location[1] - view.getTop());
    }

    // The visible part of the view on screen as [left, top, right, bottom]; empty if none shows.
    static JSONArray describe(View view) {
        JSONArray out = new JSONArray();
        Rect visible = new Rect();
        if (view.getGlobalVisibleRect(visible)) {
            out.put(visible.left).put(visible.top).put(visible.right).put(visible.bottom);
        }
        return out;
    }
}
