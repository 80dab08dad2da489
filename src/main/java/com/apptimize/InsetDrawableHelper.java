/*
 * Static helper that returns the drawable wrapped inside an InsetDrawable, with the NewApi lint
 * warning suppressed for that call.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

class InsetDrawableHelper {
    @SuppressLint({"NewApi"})
    public static Drawable getDrawable(InsetDrawable drawable) {
        return drawable.getDrawable();
    }

    InsetDrawableHelper() {
    }
}
