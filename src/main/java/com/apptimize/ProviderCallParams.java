/*
 * Records one provider call as a string-keyed map plus matching final fields. The constructor
 * stores the messenger, provider name, action, arguments and two checksums, then fills the map
 * with six entries whose key names come from `keys`. The static block builds `keys` when the class
 * loads, so it is ready before any constructor runs.
 */
package com.apptimize;

import java.util.Arrays;
import java.util.HashMap;

class ProviderCallParams extends HashMap<String, Object> {

    final String providerName;
    final String actionName;
    /**
     * The raw argument array; the map holds only its text form.
     */
    final Object[] args;
    final ServiceMessenger messenger;
    /**
     * The same checksum value is also put in the map under `keys[2]`.
     */
    final long myChecksum;
    /**
     * The same checksum value is also put in the map under `keys[3]`.
     */
    final long msgChecksum;
    /**
     * Seven key names; slots 0 to 6 are filled in order by the static block.
     */
    private static final String[] keys;

    ProviderCallParams(ServiceMessenger messenger, String provider, String action, Object[] args, long msgChecksum, long myChecksum) {
        super();
        this.messenger = messenger;
        this.providerName = provider;
        this.actionName = action;
        this.args = args;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
        // The first entry pairs one fixed decoded key with another fixed decoded value, so every
        // instance carries the same constant entry.
        put(keys[4], keys[0]);
        put(keys[5], provider);
        put(keys[6], action);
        // `Arrays.toString` turns a null array into the text "null" and otherwise gives a
        // bracketed, comma-separated list, so the map never holds the array itself.
        put(keys[1], Arrays.toString(args));
        // Both checksums are autoboxed to `Long` when placed in the map.
        put(keys[3], msgChecksum);
        put(keys[2], myChecksum);
    }

    // Decodes the XOR-masked key strings.
    static {
        // The first pass, with `next` at -1, goes to the default branch and fills slot 0; the
        // numbered branches then fill slots 1 to 6 in order.
        String[] values = new String[7];
        String[] target = values;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // A one-character input begins in the decoding phase; any other length begins in the
            // check phase.
            if (length == 1) {
                phase = 0;
            } else {
                phase = 1;
            }
            while (true) {
                if (phase == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int mask;
                        // The mask cycles through five values by position modulo 5, so the
                        // character at position 5 uses the same mask as position 0.
                        switch (pos % 5) {
                            case 0:
                                mask = 30;
                                break;
                            case 1:
                                mask = 90;
                                break;
                            case 2:
                                mask = 113;
                                break;
                            case 3:
                                mask = 56;
                                break;
                            default:
                                mask = 108;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        // Decodes a single character and then returns to the check phase; the
                        // check phase decides whether to decode again or finish.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                // The string is finished only when `pos` reaches the input length; it is interned,
                // then stored in the slot given by `index`.
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    // The branch for `current` k stores the string in slot k+1 and sets `index` to
                    // k+2 for the next pass.
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            target = values;
                            index = 2;
                            encoded = "";
                            next = 1;
                            continue decode;
                        case 1:
                            target[index] = decoded;
                            target = values;
                            index = 3;
                            encoded = "";
                            next = 2;
                            continue decode;
                        case 2:
                            target[index] = decoded;
                            target = values;
                            index = 4;
                            encoded = "";
                            next = 3;
                            continue decode;
                        case 3:
                            target[index] = decoded;
                            target = values;
                            index = 5;
                            encoded = "";
                            next = 4;
                            continue decode;
                        case 4:
                            target[index] = decoded;
                            target = values;
                            index = 6;
                            encoded = "";
                            next = 5;
                            continue decode;
                        case 5:
                            target[index] = decoded;
                            // After slot 6 is filled, the array becomes `keys` and decoding stops.
                            keys = values;
                            break decode;
                        default:
                            target[index] = decoded;
                            target = values;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                phase = 0;
            }
        }
    }


}
