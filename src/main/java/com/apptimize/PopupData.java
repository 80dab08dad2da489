/*
 * Immutable holder handed around as one value; all three fields are final and set once by the
 * constructor.
 */
package com.apptimize;

import android.view.View;

// What a popup shows: its content view and size (ViewGroup.LayoutParams values allowed).
class PopupData {
    final View content;
    final int width;
    final int height;

    PopupData(View content, int width, int height) {
        this.content = content;
        this.width = width;
        this.height = height;
    }
}
