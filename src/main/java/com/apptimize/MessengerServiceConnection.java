/*
 * Binds service connection events to a ServiceMessenger owner. On connect it wraps the binder in a
 * Messenger, stores it in the owner's serviceMessenger field and then sends the handshake. On
 * disconnect it logs an error naming the component and resets the owner.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class MessengerServiceConnection implements ServiceConnection {
    private static final String[] stringTable;

    // Decodes the string table: every character is XORed with a five-value key.
    static {
        String[] strings = new String[2];
        for (int i = 0; i < strings.length; i++) {
            String chars = "";
            char[] chars_array = chars.toCharArray();
            int j = 0;
            if (chars_array.length > 0) do {
                int xor_key;
                switch (j % 5) {
                    case 0:
                        xor_key = 125;
                        break;
                    case 1:
                        xor_key = 16;
                        break;
                    case 2:
                        xor_key = 99;
                        break;
                    case 3:
                        xor_key = 94;
                        break;
                    default:
                        xor_key = 44;
                }
                chars_array[j] = (char) (chars_array[j] ^ xor_key);
                j++;
            } while (j < chars_array.length);
            strings[i] = new String(chars_array).intern();
        }
        stringTable = strings;
    }

    final ServiceMessenger owner;

    MessengerServiceConnection(ServiceMessenger owner) {
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        ApptimizeLogger.debugLocal(ServiceMessenger.logTag, stringTable[1]);
        this.owner.serviceMessenger = new Messenger(service);
        // The handshake is sent only after serviceMessenger has been assigned on the line above.
        this.owner.sendHandshake();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        ApptimizeLogger.errorRemote(ServiceMessenger.logTag, stringTable[0] + className);
        // Reset happens after logging, so the component name is reported even if reset fails.
        this.owner.reset();
    }
}
