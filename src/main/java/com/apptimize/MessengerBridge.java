/*
 * Abstract contract for Message events: handling incoming ones, broadcasting with an optional
 * sticky flag, sending named events and exposing a Messenger.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

public abstract class MessengerBridge
{
    abstract void handleEvent(Message message);

    abstract void broadcast(Message message, boolean sticky);

    abstract void notifyUpdate(String name, long checksum);

    abstract void sendEvent(String name, String methodId, Object... args);

    abstract Messenger getMessenger();
}
