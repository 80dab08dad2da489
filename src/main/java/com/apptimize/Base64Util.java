/*
 * Base64-encodes bytes with Android's NO_WRAP flag, so the output has no line breaks.
 */
package com.apptimize;

import android.util.Base64;

class Base64Util {
    static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
