/*
 * Collects the URIs that callers ask this resolver for, without loading any image. getDrawable
 * appends each URI, duplicates included, to a shared list and hands back one 1x1 ALPHA_8 bitmap
 * drawable. getUris copies that list, and clearUris empties it. setDrawable and toUri throw
 * UnsupportedOperationException.
 */
package com.apptimize;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records each URI passed to getDrawable and always returns the same
 * placeholder BitmapDrawable from it.
 */
class DrawableUriTracker implements DrawableResolver {
    private List<URI> uris;
    private Bitmap placeholderBitmap;
    private BitmapDrawable placeholderDrawable;
    final TypeUtil typeUtil;

    DrawableUriTracker(TypeUtil typeUtil) {
        this.typeUtil = typeUtil;
        // A copy-on-write list lets getDrawable append from one thread while another copies or
        // clears the list, without a ConcurrentModificationException.
        uris = new CopyOnWriteArrayList<>();

        placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);
        // typeUtil is assigned first because getResources reads it during construction.
        placeholderDrawable = new BitmapDrawable(getResources(), placeholderBitmap);
    }

    public void clearUris() {
        uris.clear();
    }

    public List<URI> getUris() {
        // Returns a snapshot, so callers cannot change the tracked list, and later lookups do not
        // appear in a list already returned.
        return new ArrayList<URI>(uris);
    }

    @Override
    public void setDrawable(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public URI toUri(Drawable drawable) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Drawable getDrawable(URI uri) {
        uris.add(uri);
        // Every call returns the same instance, so a change one caller makes to it is seen by all
        // callers.
        return placeholderDrawable;
    }

    @Override
    public Resources getResources() {
        return typeUtil.getResources();
    }
}
