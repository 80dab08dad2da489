/*
 * Implemented by parts that react to a given AdapterView, which arrives as a wildcard type.
 */
package com.apptimize;

import android.widget.AdapterView;

// Told when an adapter view's adapter is set or the view scrolls.
interface AdapterViewListener {
    void onAdapterViewChanged(AdapterView<?> view);
}
