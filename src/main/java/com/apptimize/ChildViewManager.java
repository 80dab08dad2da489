/*
 * Keeps the current popup content view and reports every change to a ViewNodeListener.
 */
package com.apptimize;

import android.view.View;

// Holds the one view shown by a popup and tells its listener when it is set or cleared.
class ChildViewManager {
    private final ViewNodeListener listener;
    private View content;

    ChildViewManager(ViewNodeListener listener) {
        this.listener = listener;
    }

    View getContent() {
        return content;
    }

    void setContent(View view) {
        // The field is set before the listener runs, so getContent inside the callback already
        // returns the new view; setting the same view twice notifies twice.
        content = view;
        if (view != null) {
            listener.onContentSet(this, view);
        } else {
            listener.onContentCleared(this);
        }
    }
}
