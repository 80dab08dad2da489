/*
 * Criterion operand that reads a named value from the evaluation context. `process` looks up `key`
 * in the context's values, `applyJson` writes the key into a JSON object, and `execute` logs a
 * verbose remote message around the key. All three rely on `keys`, which the static block fills
 * before any instance exists.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

class VariableLookup extends AbstractHandler {

    private String key;
    private static final String[] keys;

    public VariableLookup(String key) {
        // Passes null to the parent constructor; this class supplies its own behavior through the
        // overrides.
        super(null);
        this.key = key;
    }

    @Override
    public Object process(final EvaluationContext context) {
        // The result is whatever the context's value map holds for `key`.
        return context.getValues().get(key);
    }

    @Override
    public void applyJson(JSONObject json) throws JSONException {
        // Writes the variable's key under the decoded name in slot 0.
        json.put(keys[0], key);
    }

    @Override
    public void execute() {
       // The message is formed as slot 2, then the key, then slot 1.
       ApptimizeLogger.verboseRemote(Criterion.TAG, keys[2] + key + keys[1]);
    }

    // Decodes the XOR-masked key strings.
    static {
        // Three slots: the default branch fills slot 0, branch 0 fills slot 1 and branch 1 fills
        // slot 2.
        String[] values = new String[3];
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
            // A one-character input starts in the decoding phase; any other length starts in the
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
                        // The mask depends on position modulo 5, giving a repeating cycle of five
                        // values.
                        switch (pos % 5) {
                            case 0:
                                mask = 103;
                                break;
                            case 1:
                                mask = 107;
                                break;
                            case 2:
                                mask = 98;
                                break;
                            case 3:
                                mask = 85;
                                break;
                            default:
                                mask = 87;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        // Exits after one character, so the decoding phase never handles more than
                        // one character per pass.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                // When every character is decoded, the buffer becomes an interned string, which is
                // stored in the current slot.
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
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
                            // After the third slot is filled, the array is published as `keys` and
                            // the loop exits.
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
