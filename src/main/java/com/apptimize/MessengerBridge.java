package com.apptimize;

import android.os.Message;
import android.os.Messenger;

public abstract class MessengerBridge
{
    abstract void handleEvent(Message message);

    abstract void broadcast(Message message, boolean requireReply);

    abstract void notifyUpdate(String key, long value);

    abstract void sendEvent(String recipient, String key, Object... value);

    abstract Messenger getMessenger();
}
