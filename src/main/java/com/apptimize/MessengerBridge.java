package com.apptimize;

import android.os.Message;
import android.os.Messenger;

public abstract class MessengerBridge
{
    abstract void send(Message message);

    abstract void send(Message message, boolean requireReply);

    abstract void send(String key, long value);

    abstract void send(String recipient, String key, Object... value);

    abstract Messenger getMessenger();
}
