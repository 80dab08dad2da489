/*
 * A finish listener that passes false to ActivityOwner.setDismissed for the owner it was built
 * with.
 */
package com.apptimize;

class PopupFinishCallback implements FinishListener {
    final ActivityOwner popupManager;

    private PopupFinishCallback(ActivityOwner manager) {
        popupManager = manager;
    }

    @Override
    public void onFinish() {
        ActivityOwner.setDismissed(popupManager, false);
    }

    /**
     * The tag argument is not used; this constructor only forwards to the private one.
     */
    PopupFinishCallback(ActivityOwner manager, AccessTag tag) {
        this(manager);
    }
}
