/*
 * Holds one named audience rule: a list of criteria that must all pass, plus three flags that say
 * which earlier cached results may be reused. `fromJson` builds a rule from a JSON object and
 * `toJson` writes one back. `evaluate` first checks the caller's map of earlier results, keyed by
 * rule name, and runs the criteria only when `evaluateFlag` rejects the cached value. Every JSON
 * key name comes from the `keys` array, which the static block fills once when the class loads;
 * that block must finish before either JSON method can run.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudienceRule implements Entity {

    /**
     * Key names, filled once by the static block: slots 0 to 5 are read by `fromJson` and slots 6
     * to 10 are written by `toJson`.
     */
    private static final String[] keys;

    /**
     * Builds a rule from JSON; a missing criteria array gives a rule with no conditions, and
     * `evaluate` treats that rule as passing.
     */
    public static AudienceRule fromJson(JSONObject data, AppConfig appDetails) throws JSONException {
        boolean singlePass = Flags.singlePass;
        String name = data.optString(keys[0]);
        // `optString` yields an empty string when the key is absent, so both a missing and a blank
        // name fall back to the default in `keys[5]`.
        if (name == null || name.equals("")) {
            name = keys[5];
        }
        ArrayList<Criterion> conditions = new ArrayList();
        JSONArray array = data.optJSONArray(keys[4]);
        int i = 0;
        // A missing or non-array criteria entry gives `count` 0, so the loop is skipped.
        int count = array != null ? array.length() : 0;
        while (i < count) {
            conditions.add(Criterion.fromJson(array.getJSONObject(i), appDetails));
            i++;
            // When `Flags.singlePass` is set, only the first criterion is parsed; with three in
            // the JSON the rule keeps one.
            if (singlePass) {
                break;
            }
        }
        // Each flag defaults to false when absent, so by default no cached result is reused.
        boolean trueResult = data.optBoolean(keys[1], false);
        boolean falseResult = data.optBoolean(keys[3], false);
        boolean nullResult = data.optBoolean(keys[2], false);
        return new AudienceRule(name, conditions, trueResult, falseResult, nullResult);
    }

    /**
     * Whether a cached false result may be returned as is; read by `evaluateFlag`.
     */
    private boolean falseResult;
    /**
     * Whether a cached null (undecided) result may be returned as is.
     */
    private boolean nullResult;
    private String name;
    private List<Criterion> conditions;
    /**
     * Whether a cached true result may be returned as is.
     */
    private boolean trueResult;

    private AudienceRule(String name, List<Criterion> conditions, boolean trueResult, boolean falseResult, boolean nullResult) {
        this.name = name;
        // Copying before wrapping means later changes to the caller's list do not reach this rule.
        this.conditions = Collections.unmodifiableList(new ArrayList(conditions));
        this.trueResult = trueResult;
        this.falseResult = falseResult;
        this.nullResult = nullResult;
    }

    /**
     * Writes the rule under key slots 6 to 10, which are separate from the slots `fromJson` reads.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject retVal = new JSONObject();
        retVal.put(keys[7], name);
        retVal.put(keys[8], Criterion.toJsonArray(conditions));
        retVal.put(keys[10], trueResult);
        retVal.put(keys[6], falseResult);
        retVal.put(keys[9], nullResult);
        return retVal;
    }

    /**
     * Maps a three-state result to the matching reuse flag: null gives `nullResult`, true gives
     * `trueResult`, false gives `falseResult`.
     */
    public boolean evaluateFlag(Boolean result) {
        if (result == null) {
            return nullResult;
        } else if (result.booleanValue()) {
            return trueResult;
        } else {
            return falseResult;
        }
    }

    /**
     * Returns true, false or null (undecided); reads `previousResults` but never writes to it.
     */
    public Boolean evaluate(EvaluationContext context, Map<String, Boolean> previousResults) {
        boolean singlePass = Flags.singlePass;
        // A cached entry is returned only if its flag allows it. For example, a cached false with
        // `falseResult` true is returned at once; with `falseResult` false, the criteria run
        // again.
        if (previousResults.containsKey(name)) {
            Boolean done = previousResults.get(name);
            if (evaluateFlag(done)) {
                return done;
            }
        }
        // Criteria are checked in list order and the first null or false result ends the loop, so
        // later criteria are not evaluated.
        for (Criterion c : conditions) {
            Boolean ret = c.evaluate(context);
            // Null is returned as is rather than turned into false, so callers can tell
            // "undecided" apart from "failed".
            if (ret == null || !ret.booleanValue()) {
                return ret;
            }
            // With `singlePass` set, only the first criterion decides; a rule whose first
            // criterion passes returns true even if later ones would fail.
            if (singlePass) {
                break;
            }
        }
        // Reached when every checked criterion returned true, or when there are none.
        return true;
    }

    public String getName() {
        return name;
    }

    /**
     * Wraps the already unmodifiable list again, so callers cannot change the rule's criteria.
     */
    public List<Criterion> getConditions() {
        return Collections.unmodifiableList(conditions);
    }

    @Override
    public boolean accept(EntityVisitor visitor) {
        return visitor.visit(this);
    }

    /**
     * A rule is a leaf for visitors: it reports no child entities.
     */
    @Override
    public List<Entity> getChildren() {
        return Collections.emptyList();
    }

    // Decodes the XOR-masked key strings.
    static {
        // One slot per key; the first pass, with `next` at -1, takes the default branch and fills
        // slot 0.
        String[] values = new String[11];
        String[] target = values;
        int index = 0;
        String encoded = "";
        int next = -1;
        // Each turn of this labeled loop produces one string: it resets the character buffer and
        // position, decodes every character, then stores the result.
        decode:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int phase;
            // A one-character input starts straight in the decoding phase; longer inputs start in
            // the check phase, which switches to decoding while characters remain.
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
                        // The mask depends on the character's position modulo 5, so the five mask
                        // values repeat every five characters.
                        switch (pos % 5) {
                            case 0:
                                mask = 66;
                                break;
                            case 1:
                                mask = 123;
                                break;
                            case 2:
                                mask = 69;
                                break;
                            case 3:
                                mask = 69;
                                break;
                            default:
                                mask = 59;
                                break;
                        }
                        work[at] = (char) (ch ^ mask);
                        pos++;
                        // Breaks after one character, so each pass through the decoding phase
                        // handles exactly one character before control returns to the check phase.
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    phase = 1;
                    continue;
                }
                // Once `pos` reaches the input length, the buffer holds the finished string, which
                // is interned and stored in the current slot.
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    // The branch for `current` k stores into slot k+1 and then sets up slot k+2;
                    // the default branch covers slot 0.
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
                            target = values;
                            index = 7;
                            encoded = "";
                            next = 6;
                            continue decode;
                        case 6:
                            target[index] = decoded;
                            target = values;
                            index = 8;
                            encoded = "";
                            next = 7;
                            continue decode;
                        case 7:
                            target[index] = decoded;
                            target = values;
                            index = 9;
                            encoded = "";
                            next = 8;
                            continue decode;
                        case 8:
                            target[index] = decoded;
                            target = values;
                            index = 10;
                            encoded = "";
                            next = 9;
                            continue decode;
                        case 9:
                            target[index] = decoded;
                            // Only after the last slot (10) is filled does `keys` point at the
                            // array, which ends the loop.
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
