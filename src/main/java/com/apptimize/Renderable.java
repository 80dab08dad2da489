/*
 * Base for drawable descriptions. Subclasses supply the type name, request what they need through
 * a resolver in bind, and build the drawable in createDrawable. The optional inset padding is
 * fixed at construction.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

// A view-side description of a drawable (e.g. a background), with optional insets.
public abstract class Renderable {
    final InsetPadding insetPadding;

    protected Renderable(InsetPadding insetPadding) {
        this.insetPadding = insetPadding;
    }

    public InsetPadding getInsetPadding() {
        return insetPadding;
    }

    // Requests the drawables this description needs from the resolver.
    public abstract void bind(DrawableResolver resolver);

    public abstract Drawable createDrawable(Renderable renderable);

    public abstract String getType();
}
