/*
 * Renderable background that paints one fixed color: each createDrawable call returns a new
 * ColorDrawable built from the stored color, and bind does nothing because there is nothing to
 * resolve.
 */
package com.apptimize;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class ColorBackground extends Renderable {

  private int color;

  public int getColor() {
    return color;
  }

  public ColorBackground(InsetPadding insetPadding, int color) {
    super(insetPadding);
    this.color = color;
  }

  @Override
  public void bind(DrawableResolver listener) {}

  @Override
  public Drawable createDrawable(Renderable renderable) {
    return new ColorDrawable(color);
  }

  @Override
  public String getType() {
    return typeName;
  }

  private static final String typeName = "";
}
