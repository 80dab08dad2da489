/*
 * Shows and tracks one popup at a time. The popup is either a PopupWindow centred on the decor
 * view or content added inline to the activity's content frame. setActivePopup records the current
 * window, and dismissPopup takes it down once. The dismissing flag blocks repeat dismissals until
 * setDismissed resets it. The static on* methods react to the content holder's view being set or
 * cleared.
 */
package com.apptimize;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// The SDK's hold on the app's activities (also the popup manager): the view tree of the
// current activity, the ids its changes and rules counted, and the popup on screen.
class ActivityOwner {
    // Ids counted by the views' changes and rules (via CounterForwarder).
    static class Store {
        /**
         * A LinkedHashSet keeps first-seen order and ignores repeats, so an id counted twice
         * appears once. A Long id and a String id stay distinct even when they print the same.
         */
        private final Set<Object> ids = new LinkedHashSet<>();

        synchronized void putLong(Long id) {
            ids.add(id);
        }

        synchronized void putString(String id) {
            ids.add(id);
        }

        synchronized List<Object> getIds() {
            // Returns a copy taken under the lock, so callers can iterate it while other threads
            // keep adding ids.
            return new ArrayList<>(ids);
        }
    }

    final Store store = new Store();
    final ChildViewManager contentHolder = new ChildViewManager(new ViewEventBridge(this, null));
    private final FinishListener finishListener = new PopupFinishCallback(this, null);
    private NodeProcessor viewController;
    private PopupWindow activePopup;
    private View anchor;
    private boolean dismissing;

    NodeProcessor getViewController() {
        return viewController;
    }

    void setViewController(NodeProcessor viewController) {
        this.viewController = viewController;
    }

    /**
     * Android rejects a popup on a window that has no token, so this reports whether showing one
     * can work now. A finishing activity also counts as unable.
     */
    boolean canShowPopup(Activity activity) {
        return !activity.isFinishing() && activity.getWindow() != null
                && activity.getWindow().getDecorView().getWindowToken() != null;
    }

    PopupWindow createPopupWindow(Activity activity, PopupData popup, View root) {
        // A view can have only one parent, so the content is taken out of any earlier popup or
        // layout before it is reused.
        detach(popup.content);
        PopupWindow window = new PopupWindow(popup.content, popup.width, popup.height);
        // A dismissal from any path, by the user or by code, ends in the finish listener.
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                finishListener.onFinish();
            }
        });
        window.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return window;
    }

    // Places the popup's content in the activity's own layout.
    View createInlineView(Activity activity, PopupData popup) {
        // Returns null and leaves the popup content untouched when the activity has no content
        // frame yet.
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        if (content == null) {
            return null;
        }
        detach(popup.content);
        content.addView(popup.content, new ViewGroup.LayoutParams(popup.width, popup.height));
        return popup.content;
    }

    void setActivePopup(PopupWindow window, View root) {
        // Showing a different window first dismisses the old one. Passing the same window again
        // only updates the anchor.
        if (activePopup != null && activePopup != window) {
            dismissPopup();
        }
        activePopup = window;
        anchor = root;
    }

    PopupWindow getActivePopup() {
        return activePopup;
    }

    void dismissPopup() {
        // While a dismissal is in progress, every further call returns at once.
        if (dismissing) return;
        PopupWindow window = activePopup;
        // The field is cleared before dismiss(), so any callback that dismiss() triggers sees no
        // active popup.
        activePopup = null;
        if (window != null) {
            dismissing = true;
            window.dismiss();
        }
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static void setDismissed(ActivityOwner owner, boolean dismissing) {
        owner.dismissing = dismissing;
    }

    // The popup's content view was set: refresh the view tree so inline content gets its nodes.
    static void onContentSet(ActivityOwner owner, ChildViewManager holder, View view) {
        // Does nothing while no view controller has been set.
        if (owner.viewController != null) {
            owner.viewController.refresh();
        }
    }

    // The popup's content was cleared: take the popup and any inline content down.
    static void onContentCleared(ActivityOwner owner, ChildViewManager holder) {
        owner.dismissPopup();
    }
}
