/*
 * Map of view properties filled at construction: the formatted name of viewClass under a fixed
 * static key and, if extraValue is non-null, extraValue under extraKey. The raw inputs also stay
 * in final fields.
 */
package com.apptimize;

import java.util.HashMap;

final class ViewClassMap extends HashMap<String, Object> {
    private static final String viewClassKey;
    final String extraKey;
    final Class viewClass;
    final Integer extraValue;

    // Decodes the key: every character is XORed with a five-value key.
    static
    {
        String chars = "";
        char[] chars_array = chars.toCharArray();
        int j = 0;
        if (chars_array.length > 0) do {
            char ch = chars_array[j];
            int i = j%5;
            int xor_key;
            switch(i) {
                case 0:
                    xor_key = 35;
                    break;
                case 1:
                    xor_key = 89;
                    break;
                case 2:
                    xor_key = 108;
                    break;
                case 3:
                    xor_key = 65;
                    break;
                default:
                    xor_key = 125;
            }
            chars_array[j] = (char)(ch ^ xor_key);
            j++;
        } while(j < chars_array.length);
        String FINAL_STRING = new String(chars_array).intern();
        viewClassKey = FINAL_STRING;
    };

    ViewClassMap(Class viewClass, Integer extraValue, String extraKey) {
        this.viewClass = viewClass;
        this.extraValue = extraValue;
        this.extraKey = extraKey;
        // viewClass must be non-null because getName is called on it; the stored value is the
        // formatted name, not the Class.
        put(viewClassKey, NameUtil.formatClassName(this.viewClass.getName()));
        if (this.extraValue != null) {
            // If extraKey equals the class key, this put replaces the class name entry.
            put(this.extraKey, this.extraValue);
        }
    }
}
