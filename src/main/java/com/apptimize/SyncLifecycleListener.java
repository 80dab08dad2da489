/*
 * Turns activity lifecycle events into controller state. Stop marks the app as in the background,
 * while start and resume mark it as in the foreground, stamp the session start time and, when a
 * synced object exists, record that stamp to the other processes. The record key is built once
 * when the class loads.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Date;

class SyncLifecycleListener implements ActivityCallbacks {

    final SyncController controller;
    /**
     * Computed once at class load, so every resume records under the same interned key.
     */
    private static final String s = decode("");

    // undoes the XOR masking of the string constant
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The masks repeat every five characters: indices 0, 5, 10 use the first, indices 1,
            // 6, 11 the second, and so on.
            switch (i % 5) {
                case 0:
                    mask = 80;
                    break;
                case 1:
                    mask = 1;
                    break;
                case 2:
                    mask = 75;
                    break;
                case 3:
                    mask = 85;
                    break;
                default:
                    mask = 7;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded keys the same String instance.
        return new String(chars).intern();
    }

    SyncLifecycleListener(SyncController controller) {
        this.controller = controller;
    }

    @Override
    public void onStop() {
        this.controller.setBackground(true);
    }

    @Override
    public void onResume(Activity activity) {
        // The foreground flag is cleared before the new start time is stored.
        this.controller.setBackground(false);
        // store last resume timestamp
        this.controller.sessionStartTime.set(new Date());
        // The resume time in milliseconds goes as the checksum, and the Date itself as the only
        // argument.
        if (this.controller.syncedObject != null) this.controller.syncedObject.record(s, this.controller.sessionStartTime.get().getTime(), new Object[]{this.controller.sessionStartTime.get()});
    }

    @Override
    public void onStart(Activity activity) {
        // Start is treated exactly like resume, so a start followed by a resume stamps the time
        // twice.
        this.onResume(activity);
    }
}
