/*
 * A HashMap created with one entry: the issuer name of the given X.509 certificate, stored under
 * the class's fixed key. The key is built once by the static block, which XORs each character with
 * a five-value repeating mask. The certificate itself stays in the cert field.
 */
package com.apptimize;

import java.security.cert.X509Certificate;
import java.util.HashMap;

final class IssuerMap extends HashMap<String,Object> {

    private static final String key;

    static {
        // XOR-decode the masked literal
        final char[] data = "".toCharArray();
        int i = 0;
        if (data.length > 0) do {
            switch ( i % 5 )
            {
                case 0:
                    data[i] ^= 0x11;
                    break;
                case 1:
                    data[i] ^= 0x4d;
                    break;
                case 2:
                    data[i] ^= 0x4f;
                    break;
                case 3:
                    data[i] ^= 0x11;
                    break;
                default:
                    data[i] ^= 0x20;
            }
            i++;
        } while ( i < data.length );
        key = new String( data ).intern();
    }

    final X509Certificate cert;

    IssuerMap(final X509Certificate certificate) {
        this.cert = certificate;
        // getName returns the issuer in RFC 2253 form. A null certificate throws
        // NullPointerException here, before anything is put in the map.
        put( key, cert.getIssuerX500Principal().getName() );
    }
}
