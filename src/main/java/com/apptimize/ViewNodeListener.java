/*
 * Notified with the ChildViewManager when it gets a view and when its content is cleared.
 */
package com.apptimize;

import android.view.View;

interface ViewNodeListener {
    void onContentSet(ChildViewManager childViewManager, View view);

    void onContentCleared(ChildViewManager childViewManager);
}
