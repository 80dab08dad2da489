/*
 * A HashMap of parameters filled at construction with two entries taken from the supplied LogTags:
 * its name, and one value read from its store. Both keys and the store lookup key come from the
 * class's decoded string table, so the map is filled before any caller sees it.
 */
package com.apptimize;

import java.util.HashMap;

class ParamMap extends HashMap<String, Object> {

    final LogTags logTags;

    ParamMap(LogTags logTags) {
        this.logTags = logTags;
        this.put(strings[0], this.logTags.name);
        this.put(strings[2], this.logTags.store.get(strings[1]));
    }

    /**
     * Keys used by the constructor, decoded once at class initialisation.
     */
    private static final String[] strings = {
            decode(""),
            decode(""),
            decode("")
    };

    // XOR-decodes an entry of the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            // Same five-step cycling XOR scheme as the other decoder, with its own key values.
            switch (index % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 115;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 90;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
