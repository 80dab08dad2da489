/*
 * Reacts to an activity callback by showing the popup's content. When the owner allows a popup, it
 * uses a PopupWindow; otherwise it uses an inline view. In both cases the content holder receives
 * the view and the owner records the active popup with the root.
 */
package com.apptimize;

import android.widget.PopupWindow;

import android.app.Activity;
import android.view.View;

/**
 * Lifecycle callback that attaches the popup's view to the given activity.
 */
class PopupLifecycleListener extends ActivityLifecycleCallback {

    final PopupData popup;
    final View root;
    final ActivityOwner popupManager;

    PopupLifecycleListener(ActivityOwner popupManager, PopupData popup, View root) {
        this.popupManager = popupManager;
        this.popup = popup;
        this.root = root;
    }

    @Override
    public void onActivity(Activity activity) {
        if (this.popupManager.canShowPopup(activity)) {
            PopupWindow window = this.popupManager.createPopupWindow(activity, this.popup, root);
            popupManager.contentHolder.setContent(window.getContentView());
            this.popupManager.setActivePopup(window, root);
        }
        else {
            this.popupManager.contentHolder.setContent(this.popupManager.createInlineView(activity, this.popup));
            // No window exists in the inline case, so the active popup is recorded as null with
            // the root.
            this.popupManager.setActivePopup(null, root);
        }
    }

}
