/*
 * An exception whose message is a fixed prefix followed by the drawable's toString.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * Exception naming a drawable.
 */
public class DrawableBindingException extends BindingException {
    private static final String prefix;

    static {
        // XOR-decode the masked literal
        final char[] data = "".toCharArray();
        int i = 0;
        // The prefix is built once at class load. Each character is XORed with one of five
        // constants picked by its index modulo 5, so index 7 uses the third. The length check
        // keeps the do-while away from an empty array.
        if (data.length > 0) do {
            switch ( i % 5 )
            {
                case 0:
                    data[i] ^= 0x15;
                    break;
                case 1:
                    data[i] ^= 0x74;
                    break;
                case 2:
                    data[i] ^= 0x13;
                    break;
                case 3:
                    data[i] ^= 0x41;
                    break;
                default:
                    data[i] ^= 0x7b;
            }
            i++;
        } while ( i < data.length );
        prefix = new String( data ).intern();
    }

    public DrawableBindingException(Drawable drawable) {
        super(prefix + drawable);
    }
}
