package com.apptimize;

class PopupFinishCallback implements FinishListener {
    final PopupManager popupManager;

    private PopupFinishCallback(PopupManager manager) {
        popupManager = manager;
    }

    @Override
    public void onFinish() {
        PopupManager.setDismissed(popupManager, false);
    }

    PopupFinishCallback(PopupManager manager, AccessTag tag) {
        this(manager);
    }
}
