/*
 * An activity callback that asks the device pairing to refresh on every resume and does nothing on
 * start or stop.
 */
package com.apptimize;

import android.app.Activity;

// While the device is not paired, each resumed activity checks the pairing again.
class PairingListener implements ActivityCallbacks {
    final DevicePairing devicePairing;

    PairingListener(DevicePairing devicePairing, Object access) {
        this.devicePairing = devicePairing;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume(Activity activity) {
        devicePairing.refresh();
    }

    @Override
    public void onStart(Activity activity) {
    }
}
