/*
 * Handles calls on a dynamic proxy by comparing the invoked method's name with entries of a string
 * table built once when the class loads. For two of those names it notifies the core and returns
 * at once when Apptimize.controlFlag is zero. Other names, and those two when the flag is nonzero,
 * are logged remotely with the method name. Exceptions are caught and logged instead of
 * propagated, and each normal path returns null.
 */
package com.apptimize;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ProxyInvocationHandler implements InvocationHandler {

    private static final String[] strings;

    // Decodes the masked string table
    static {
        String[] encoded = { "", "", "", "" };
        String[] decoded = new String[encoded.length];
        // Each character is XORed with one of five keys chosen by its position modulo 5, so the
        // key sequence repeats every five characters.
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 115;
                        break;
                    case 1:
                        key = 9;
                        break;
                    case 2:
                        key = 24;
                        break;
                    case 3:
                        key = 72;
                        break;
                    default:
                        key = 47;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    final ApptimizeCore core;

    ProxyInvocationHandler(ApptimizeCore core) {
        this.core = core;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            try {
                // Matching on the name alone treats every overload with that name the same way.
                if (method.getName().equals(strings[3])
                        || method.getName().equals(strings[1])) {
                    core.handleProxyCall();
                    if (Apptimize.controlFlag == 0) {
                        return null;
                    }
                }
                ApptimizeLogger.errorRemote(ApptimizeCore.logTag, strings[0] + method.getName());
            } catch (Exception e) {
                throw e;
            }
            return null;
        } catch (Exception e) {
            ApptimizeLogger.errorRemoteThrowable(ApptimizeCore.logTag, strings[2], e);
        }
        return null;
    }
}
