/*
 * Map of the two values sent with a code-attribute event. The constructor stores the code and the
 * already-encoded attribute both as fields and as entries under two decoded keys. The keys are
 * decoded in the static initializer, which runs before any instance is created.
 */
package com.apptimize;

import java.util.HashMap;

class CodeAttributeMap extends HashMap<String, Object> {
    final AttributeSetter setter;
    final String code;
    final String attr;
    private static final String[] KEYS;

    CodeAttributeMap(AttributeSetter setter, String code, String attr) {
        int counter = ApptimizeLogger.counter;
        this.setter = setter;
        this.code = code;
        this.attr = attr;
        // The entries can be put here because KEYS is already filled during class initialization;
        // HashMap also accepts null for either value.
        this.put(KEYS[0], code);
        this.put(KEYS[1], attr);
        if (counter != 0) {
            int calls = CallCounter.counter;
            calls++;
            CallCounter.counter = calls;
        }
    }

    static {
        KEYS = new String[] {
                decode(""),
                decode("")
        };
    }

    // Decodes a masked string literal.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            // Index 4, and every fifth index after it, uses key 108; the other indices cycle
            // through 44, 86, 90 and 65.
            switch (index % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 86;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }
}
