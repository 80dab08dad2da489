package com.apptimize;

import android.view.View;

class ViewEventBridge implements ViewNodeListener {

    final PopupManager popup;

    private ViewEventBridge(PopupManager popup) {
        this.popup = popup;
    }

    @Override
    public void onViewChanged(ChildViewManager childViewManager, View view) {
        PopupManager.access$3400(popup, childViewManager, view);
    }

    @Override
    public void onNodeChanged(ChildViewManager childViewManager) {
        PopupManager.access$3500(popup, childViewManager);
    }

    ViewEventBridge(PopupManager popup, PopupManagerAccess access) {
        this(popup);
    }

}
