/*
 * Adapts ViewNodeListener callbacks to the static content handlers in ActivityOwner, always
 * passing the owner this bridge was made with. It keeps no other state, and each callback goes
 * straight through.
 */
package com.apptimize;

import android.view.View;

class ViewEventBridge implements ViewNodeListener {

    final ActivityOwner popup;

    private ViewEventBridge(ActivityOwner popup) {
        this.popup = popup;
    }

    @Override
    public void onContentSet(ChildViewManager childViewManager, View view) {
        ActivityOwner.onContentSet(popup, childViewManager, view);
    }

    @Override
    public void onContentCleared(ChildViewManager childViewManager) {
        ActivityOwner.onContentCleared(popup, childViewManager);
    }

    /**
     * The access argument is accepted but not stored or used; only the owner is kept.
     */
    ViewEventBridge(ActivityOwner popup, PopupManagerAccess access) {
        this(popup);
    }

}
