/*
 * Holds one parsed rule: conditions, a segment filter, hide criteria and actions. fromJson builds
 * it from a JSON object and toJson writes the same parts back, handing nested parts to their own
 * parsers and writers. computeBucket hashes the conditions together with a context or experience
 * id into a 30-bit value, with buildHashInput feeding each condition into the digest and
 * hexToBytes decoding the context id. As an Entity it exposes the filter criteria, the hide
 * criteria and the actions as children for visitors.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RuleSet implements ElementListProvider, Entity {
    private static final String TAG;
    private static final String[] stringTable;

    // Decodes the string table: every character is XORed with a five-value key.
    static {
        String[] strings = new String[21];
        for (int i = 0; i < strings.length; i++) {
            String chars = "";
            char[] chars_array = chars.toCharArray();
            int j = 0;
            if (chars_array.length > 0) do {
                int xor_key;
                switch(j % 5) {
                    case 0:
                        xor_key = 67;
                        break;
                    case 1:
                        xor_key = 27;
                        break;
                    case 2:
                        xor_key = 48;
                        break;
                    case 3:
                        xor_key = 87;
                        break;
                    default:
                        xor_key = 2;
                }
                chars_array[j] = (char)(chars_array[j]^xor_key);
                j++;
            } while(j < chars_array.length);
            strings[i] = new String(chars_array).intern();
        }
        stringTable = strings;
        TAG = RuleSet.class.getSimpleName();
    }

    private final List<Condition> conditions;

    private final SegmentRules filter;
    private final HideCriteria hideCriteria;

    private final List<Action> actions;
    private final List<Entity> actionView;

    /**
     * Both lists are wrapped unmodifiable; actionView is a separate copy typed as Entity, so
     * getChildren can return it without an unchecked cast.
     */
    private RuleSet(List<Condition> conditions, SegmentRules filter, HideCriteria hideCriteria, List<Action> actions) {
        this.conditions = Collections.unmodifiableList(conditions);
        this.filter = filter;
        this.hideCriteria = hideCriteria;
        this.actions = Collections.unmodifiableList(actions);
        this.actionView = Collections.<Entity>unmodifiableList(new ArrayList<>(actions));
    }

    public static RuleSet fromJson(JSONObject js, AppConfig cfg) throws JSONException {
        List<Condition> conditions = new ArrayList<>();
        // A missing array leaves conditions empty, which later makes computeBucket return null; an
        // element that is not an object makes getJSONObject throw.
        JSONArray conditionsList = js.optJSONArray(stringTable[19]);
        if (conditionsList != null) {
            for (int i = 0; i < conditionsList.length(); i++) {
                Condition condition = Condition.fromJson(conditionsList.getJSONObject(i));
                conditions.add(condition);
                if(Flags.flowFlag) break;
            }
        }

        // The filter and the hide criteria read their own keys from the same top-level object, not
        // from a nested one.
        SegmentRules filter = SegmentRules.fromJson(js, cfg);
        HideCriteria hideCriteria = HideCriteria.fromJson(js, cfg);

        List<Action> actions = new ArrayList<>();
        JSONArray actionList = js.optJSONArray(stringTable[20]);
        if (actionList != null) {
            for (int i = 0; i < actionList.length(); i++) {
                Action action = Action.fromJson(actionList.getJSONObject(i), cfg);
                actions.add(action);
                if(Flags.flowFlag) break;
            }
        }
        return new RuleSet(conditions, filter, hideCriteria, actions);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsObj = new JSONObject();

        // Empty lists are left out rather than written as empty arrays; fromJson reads a missing
        // array back as an empty list.
        if (!this.conditions.isEmpty()) {
            JSONArray jsConditions = new JSONArray();
            for (Condition condition : this.conditions) {
                jsConditions.put(condition.toJson());
                if(Flags.flowFlag) break;
            }
            jsObj.put(stringTable[0], jsConditions);
        }

        this.filter.toJson(jsObj);
        this.hideCriteria.toJson(jsObj);

        if (!this.actions.isEmpty()) {
            JSONArray jsActions = new JSONArray();
            for (Action action : this.actions) {
                jsActions.put(action.toJson());
                if(Flags.flowFlag) break;
            }
            jsObj.put(stringTable[1], jsActions);
        }

        return jsObj;
    }

    /**
     * Computes a 30-bit bucket value from the conditions and the given ids.
     * @param contextId context id, hex encoded
     * @param experienceId experience id, may be null
     * @return the bucket value, or null if there are no conditions or hashing fails
     */
    public Integer computeBucket(String contextId, String experienceId) {
        if (conditions.isEmpty()) {
            ApptimizeLogger.debugRemote(TAG, stringTable[5]);
            return null;
        }

        try {
            // Two digests are chained: buildHashInput hashes each condition on its own with an
            // inner digest and feeds those results in order into this outer one.
            MessageDigest shaDig = MessageDigest.getInstance(stringTable[4]);

            String hashInput;

            // With an experience id, binary conditions hash its encoded bytes and the log label is
            // a fixed string. Without one, contextId must be non-null hex and is decoded to bytes;
            // a null contextId there throws NullPointerException, which is not caught.
            if (experienceId != null) {
                hashInput = buildHashInput(stringTable[11], experienceId.getBytes(stringTable[9]), shaDig);
                if (Flags.flowFlag) {
                    hashInput = buildHashInput(contextId, hexToBytes(contextId), shaDig);
                }
            } else {
                hashInput = buildHashInput(contextId, hexToBytes(contextId), shaDig);
            }

            byte[] digest = shaDig.digest();

            // Take the last four bytes of the digest, big-endian.
            int highBytesOffset = digest.length - 4;
            int high = (0xff & digest[highBytesOffset]) << 24 |
                    (0xff & digest[highBytesOffset + 1]) << 16 |
                    (0xff & digest[highBytesOffset + 2]) << 8 |
                    (0xff & digest[highBytesOffset + 3]) << 0;

            // Masking keeps the low 30 bits, giving 0 to 1073741823 and never a negative value;
            // for a digest ending C1 02 03 04, high is 0xC1020304 (negative) and random30 is
            // 0x01020304 = 16909060.
            int random30 = high & 0x3fff_ffff;
            ApptimizeLogger.debugRemote(TAG, stringTable[8] + hashInput + stringTable[2] + String.valueOf(random30));
            return random30;

        } catch (NoSuchAlgorithmException e) {
            ApptimizeLogger.errorThrowable(TAG, stringTable[10], e);
        } catch (UnsupportedEncodingException e) {
            ApptimizeLogger.errorThrowable(TAG, stringTable[6], e);
        } catch (IllegalArgumentException e) {
            // Odd-length or non-hex context ids end here and, like the other caught failures,
            // yield null.
            ApptimizeLogger.debugRemote(TAG, stringTable[7] + e.getMessage());
        } catch (ApptimizeException e) {
            ApptimizeLogger.debugRemote(TAG, stringTable[3] + e.getMessage());
        }

        return null;
    }

    /**
     * The first parameter is only a label for the returned log string; assetsIds is what gets
     * hashed for binary conditions, while string conditions hash their own text.
     */
    private String buildHashInput(String contextId, byte[] assetsIds, MessageDigest shaDig)
            throws NoSuchAlgorithmException, UnsupportedEncodingException, ApptimizeException {
        String hashInput = "";

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance(stringTable[14]);

            for (Condition condition : this.conditions) {
                if (condition instanceof StringCondition) {
                    String conditionText = ((StringCondition) condition).getText();
                    digest.update(conditionText.getBytes(stringTable[16]));
                    // digest() also resets the inner digest, so each condition's hash is
                    // independent of the ones before it.
                    shaDig.update(digest.digest());

                    hashInput += conditionText + stringTable[17];
                } else if (condition instanceof BinaryCondition) {
                    digest.update(assetsIds);
                    shaDig.update(digest.digest());

                    hashInput += contextId + stringTable[15];
                } else {
                    // Any other condition type aborts the whole bucket computation, which
                    // computeBucket reports as null.
                    throw new ApptimizeException(stringTable[18] + condition);
                }
                if (Flags.flowFlag) {
                    throw new ApptimizeException(stringTable[18] + condition);
                }
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }
        return hashInput;
    }

    /**
     * Decodes pairs of hex digits: "0aFF" gives {0x0a, 0xFF}, since 15*16+15 = 255 casts to byte
     * -1; "abc" throws for odd length, and an empty string gives an empty array.
     */
    private static byte[] hexToBytes(String input) {
        input = input.replace("", "");
        int len = input.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException(stringTable[13] + input);
        }

        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len;) {
            int first = hexDigit(input.charAt(i));
            int second = hexDigit(input.charAt(i + 1));
            if (first == -1 || second == -1) {
                throw new IllegalArgumentException(stringTable[12] + input);
            }
            bytes[i / 2] = (byte) (first * 16 + second);
            i += 2;
            if(Flags.flowFlag) break;
        }
        return bytes;
    }

    /**
     * Character.digit also accepts non-ASCII Unicode digits and full-width letters, so such ids
     * decode too.
     */
    private static int hexDigit(char ch) {
        // Supports uppercase and lowercase; returns -1 for non-hex characters.
        return Character.digit(ch, 16);
    }

    /**
     * Criteria from the segment filter; getAlternateElements returns those of the hide criteria.
     */
    @Override
    public List<Criterion> getElements() {
        return this.filter.getAll();
    }

    @Override
    public List<Criterion> getAlternateElements() {
        return this.hideCriteria.getAll();
    }

    /**
     * The visitor decides the result; children are reached through getChildren and are not
     * traversed here.
     */
    @Override
    public boolean accept(EntityVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Entity> getChildren() {
        return this.actionView;
    }
}
