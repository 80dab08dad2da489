/*
 * A JSONObject that fills itself, at construction, with three entries for one variant: its numeric
 * id and two JSON forms that the variant builds for the given EvaluationContext. The constructor
 * arguments are also kept in fields. The key names come from a static table decoded once, when the
 * class loads, by XORing each character with a key chosen by its position.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariantJsonObject extends JSONObject {
    final JsonExportable variant;
    final EvaluationContext state;
    final SyncController syncController;
    final Long variantId;
    private static final String[] strings;

    VariantJsonObject(SyncController syncController, Long id, JsonExportable variant, EvaluationContext state) throws JSONException {
        this.syncController = syncController;
        variantId = id;
        this.variant = variant;
        this.state = state;
        // The id is unboxed here, so a null id throws NullPointerException before any entry is
        // written. Each put can throw JSONException, which the constructor declares.
        put(strings[1], variantId.longValue());
        put(strings[2], variant.toJsonList(state));
        // The last two entries are built by calls on the variant using the same state, so the
        // variant must not be null.
        put(strings[0], variant.toJsonArray(state));
    }

    static {
        String[] decoded = new String[3];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        strings = decoded;
    }

    // Strings are stored XOR-encoded with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key index cycles every five characters; for example, index 3 gives 3 % 5 = 3 and
            // key 32.
            switch (index % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 84;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
