/*
 * A HashSet of strings in which each new instance is filled from a two-entry static table. The
 * table is decoded once, when the class loads, by XORing each character with a key chosen by its
 * position.
 */
package com.apptimize;

import java.util.HashSet;

final class FixedStringSet extends HashSet<String> {
    private static final String[] strings;

    FixedStringSet() {
        // The second table entry is added before the first, but a HashSet does not keep insertion
        // order. If both entries are equal, the set holds just one.
        add(strings[1]);
        add(strings[0]);
    }

    static {
        String[] decoded = new String[2];
        decoded[0] = decode("");
        decoded[1] = decode("");
        strings = decoded;
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters, so index 7 gives 7 % 5 = 2 and key 38.
            switch (index % 5) {
                case 0:
                    key = 100;
                    break;
                case 1:
                    key = 112;
                    break;
                case 2:
                    key = 38;
                    break;
                case 3:
                    key = 25;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }
}
