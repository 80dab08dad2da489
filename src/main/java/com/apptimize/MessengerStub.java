package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

// Message sink that ignores everything sent to it.
public class MessengerStub extends MessengerBridge {

	private Messenger messenger = null;

	@Override
	public void sendEvent(String name, String methodId, Object... args) {
	}

	@Override
	public void notifyUpdate(String name, long checksum) {
	}

	@Override
	public Messenger getMessenger() {
		//Just create an empty handler
		if (messenger == null) {
			messenger = new Messenger(new Handler());
		}
		return messenger;
	}

	@Override
	public void broadcast(Message msg, boolean sticky) {
	}

	@Override
	public void handleEvent(Message msg) {
	}
}
