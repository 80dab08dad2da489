/*
 * Turns criterion JSON into an operator name and an operand list, writes it back, and evaluates it
 * against an EvaluationContext. Operands are constants or AbstractHandler lookups whose process()
 * resolves them from the context; a lookup that gives null has execute() called and counts as
 * unknown. A precomputed answer in the context's resolution map wins over evaluation. buildUrl is
 * a separate helper that expands URL templates.
 */
package com.apptimize;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A targeting criterion: an operator applied to operands (attribute lookups, remote responses or constants).
// evaluate() answers TRUE/FALSE, or null when an operand is unknown.
public class Criterion {
    public static final String TAG = Criterion.class.getSimpleName();

    // JSON keys: operator, operands, attribute key, response key, constant value. The attribute and response
    // keys stay "" as VariableLookup / ResponseLookup write them.
    private static final String[] keys = {"op", "operands", "", "", "value"};

    enum Operator { EXISTS, EQUALS, NOT_EQUALS, LESS_THAN, LESS_OR_EQUAL, GREATER_THAN, GREATER_OR_EQUAL, CONTAINS, IN, MATCHES }

    private final String operatorName;
    private final Operator operator;
    private final List<Object> operands;

    /**
     * The operator name is matched case-insensitively, so "equals" and "EQUALS" both give EQUALS.
     * An unknown name leaves operator null, which makes evaluate return null, while operatorName
     * keeps the original text for toJson. The operand list is wrapped read-only.
     */
    private Criterion(String operatorName, List<Object> operands) {
        this.operatorName = operatorName;
        Operator op = null;
        for (Operator o : Operator.values()) {
            if (o.name().equalsIgnoreCase(operatorName)) {
                op = o;
            }
        }
        this.operator = op;
        this.operands = Collections.unmodifiableList(operands);
    }

    /**
     * Each array element becomes one operand. A non-object element is kept as is. An object with
     * the attribute key becomes a VariableLookup, one with the response key becomes a
     * ResponseLookup, and any other object gives its constant value. A missing array gives no
     * operands.
     */
    public static Criterion fromJson(JSONObject json, AppConfig config) {
        List<Object> operands = new ArrayList<>();
        JSONArray array = json.optJSONArray(keys[1]);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject operand = array.optJSONObject(i);
            if (operand == null) {
                operands.add(array.opt(i));
            } else if (operand.has(keys[2])) {
                operands.add(new VariableLookup(operand.optString(keys[2])));
            } else if (operand.has(keys[3])) {
                operands.add(new ResponseLookup(operand.optString(keys[3])));
            } else {
                operands.add(operand.opt(keys[4]));
            }
        }
        return new Criterion(json.optString(keys[0]), operands);
    }

    /**
     * Lookups write themselves into a fresh object through applyJson, and constants are put
     * directly. The operator goes out under the name it was read with.
     */
    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Object operand : operands) {
            if (operand instanceof AbstractHandler) {
                JSONObject json = new JSONObject();
                ((AbstractHandler) operand).applyJson(json);
                array.put(json);
            } else {
                array.put(operand);
            }
        }
        return new JSONObject().put(keys[0], operatorName).put(keys[1], array);
    }

    public static JSONArray toJsonArray(List<Criterion> criteria) throws JSONException {
        JSONArray array = new JSONArray();
        for (Criterion criterion : criteria) {
            array.put(criterion.toJson());
        }
        return array;
    }

    /**
     * Steps in order: use a cached resolution, return null for an unknown operator or no operands,
     * resolve every operand, then compare the first value with the second, or with all the rest
     * for IN.
     */
    public Boolean evaluate(EvaluationContext context) {
        if (context.getResolution().containsKey(this)) {
            return context.getResolution().get(this);
        }
        if (operator == null || operands.isEmpty()) {
            return null;
        }
        List<Object> values = new ArrayList<>();
        for (Object operand : operands) {
            Object value = operand;
            if (operand instanceof AbstractHandler) {
                value = ((AbstractHandler) operand).process(context);
                // The null stays in the values list, so a lookup that cannot answer yet makes this
                // pass unknown (or false for EXISTS).
                if (value == null) {
                    ((AbstractHandler) operand).execute();
                }
            }
            values.add(value);
        }
        Object left = values.get(0);
        // EXISTS uses only the first operand and is true when it resolved to non-null.
        if (operator == Operator.EXISTS) {
            return left != null;
        }
        // Every other operator needs a known left value and at least one more operand; without
        // them the answer is unknown (null), not false.
        if (left == null || values.size() < 2) {
            return null;
        }
        Object right = values.get(1);
        switch (operator) {
            case EQUALS:
                return same(left, right);
            case NOT_EQUALS:
                return !same(left, right);
            case CONTAINS:
                // A Collection tests membership. Anything else compares string forms, so
                // "premium-user" contains "premium", and 12345 contains 34 after String.valueOf.
                return left instanceof Collection ? ((Collection<?>) left).contains(right) : String.valueOf(left).contains(String.valueOf(right));
            case IN:
                // Compares left with every remaining operand: [x, a, b, c] is true when x is the
                // same as any of a, b or c.
                for (Object candidate : values.subList(1, values.size())) {
                    if (same(left, candidate)) {
                        return true;
                    }
                }
                return false;
            case MATCHES:
                // String.matches needs the whole string to match, so "abc" matches "a.c" but
                // "abcd" does not.
                return String.valueOf(left).matches(String.valueOf(right));
            default:
                // Ordered comparisons need two Numbers; a numeric string such as "5" gives null
                // rather than a comparison.
                if (!(left instanceof Number) || !(right instanceof Number)) {
                    return null;
                }
                // Compares as doubles: left 3 (Integer) and right 2.5 (Double) give cmp > 0, so
                // GREATER_THAN is true. The inner default can only be GREATER_OR_EQUAL, the last
                // ordered operator left.
                int cmp = Double.compare(((Number) left).doubleValue(), ((Number) right).doubleValue());
                switch (operator) {
                    case LESS_THAN: return cmp < 0;
                    case LESS_OR_EQUAL: return cmp <= 0;
                    case GREATER_THAN: return cmp > 0;
                    default: return cmp >= 0;
                }
        }
    }

    /**
     * Two Numbers compare by double value, so 1 equals 1.0. Otherwise string forms are compared,
     * so "1" equals 1, but "1.0" does not equal 1.
     */
    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return String.valueOf(a).equals(String.valueOf(b));
    }

    // Fills {name} placeholders of the template from the context and appends the parameters as a query.
    public static String buildUrl(String template, Map<String, ?> context, Map<String, ?> parameters)
            throws UnsupportedEncodingException, MalformedURLException {
        // A null template is reported as a malformed URL rather than failing with a
        // NullPointerException.
        if (template == null) {
            throw new MalformedURLException();
        }
        String url = template;
        for (Map.Entry<String, ?> entry : context.entrySet()) {
            // Values are form-encoded before substitution, so "a b" becomes "a+b". Context keys
            // with no matching placeholder leave the text unchanged.
            url = url.replace("{" + entry.getKey() + "}", URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, ?> entry : parameters.entrySet()) {
            builder.append(separator).append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            separator = '&';
        }
        // java.net.URL throws MalformedURLException for text with no known protocol; otherwise the
        // same text is returned.
        return new URL(builder.toString()).toString();
    }
}
