/*
 * Hosts the cross-process hub in whichever process runs this bound service: onCreate builds the
 * shared MessageRelay, and onBind gives clients the binder of the shared messenger.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

// The bound service that runs the cross-process hub; clients (ServiceMessenger) bind to it.
public class ApptimizeService extends Service {
    @Override
    public void onCreate() {
        super.onCreate();
        // The null check keeps one hub per process even when the service is created again, and a
        // non-null relay is what makes ClientRegistry.isLocal true here.
        if (ClientRegistry.shared.relay == null) {
            ClientRegistry.shared.relay = new MessageRelay(ClientRegistry.shared, this, TaskScheduler.get(), Process.myPid(), true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return MessageRelay.getSharedMessenger().getBinder();
    }
}
