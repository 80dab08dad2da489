/*
 * Wraps an Android Context to reach its Resources and to build a DrawableUriTracker bound to this
 * object; isValid is a static check that needs no context.
 */
package com.apptimize;

import android.content.Context;
import android.content.res.Resources;

// Drawable-typed properties: their resources and the tracker of the URIs they need.
class TypeUtil {
    private final Context context;

    TypeUtil(Context context) {
        this.context = context;
    }

    // A drawable property is supported when it has a name to bind it under.
    static boolean isValid(String propertyName) {
        // Rejects both null and the empty string.
        return propertyName != null && propertyName.length() > 0;
    }

    Resources getResources() {
        return context.getResources();
    }

    DrawableUriTracker createUriTracker() {
        return new DrawableUriTracker(this);
    }
}
