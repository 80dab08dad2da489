/*
 * Converts drawables to URIs and back, takes a drawable through setDrawable, and exposes the
 * Resources it uses.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.net.URI;

// Resolves the drawables a Renderable needs.
interface DrawableResolver {
    void setDrawable(Drawable drawable);

    URI toUri(Drawable drawable);

    Drawable getDrawable(URI uri);

    Resources getResources();
}
