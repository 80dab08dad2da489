/*
 * Runnable that replaces the system clipboard's primary clip with the given ClipData, looking up
 * the ClipboardManager from the context each time it runs.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

// Puts the clip on the system clipboard.
class ClipboardTask implements Runnable {
    final Context context;
    final ClipData clip;
    final String label;

    ClipboardTask(Context context, ClipData clip, String label) {
        this.context = context;
        this.clip = clip;
        this.label = label;
    }

    @Override
    public void run() {
        ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
    }
}
