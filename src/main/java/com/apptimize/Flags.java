/*
 * Models a node of the config tree and turns JSON into it. fromJson picks the concrete element
 * class from the shape of the object, toJson writes the common fields and then lets the subclass
 * add its own, and equality compares the code-block items that collectItems gathers. A null rule
 * list or hide list falls back to the shared empty defaults, so getElements and
 * getAlternateElements never return null. Visiting a Flags calls visitor.visit(this), and the
 * element has no children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A variant element of the config tree (named value or code-block item) with its targeting lists.
// Also holds the opaque flow flags and a few static helpers.
public abstract class Flags implements Entity, ElementListProvider {
    static boolean flowFlag;
    static boolean singlePass;
    static boolean enabled;
    static int counter;

    // JSON keys: type, name, value, flag; then the default user id (left empty).
    private static final String[] KEYS = {"type", "name", "value", "flag", ""};

    private final SegmentRules segmentRules;
    private final HideCriteria hideCriteria;

    protected Flags(SegmentRules segmentRules, HideCriteria hideCriteria) {
        // Null falls back to the shared defaults, so later calls can use both fields without null
        // checks.
        this.segmentRules = segmentRules == null ? SegmentRules.EMPTY : segmentRules;
        this.hideCriteria = hideCriteria == null ? HideCriteria.DEFAULT : hideCriteria;
    }

    public static Flags fromJson(JSONObject json, AppConfig config) throws JSONException {
        SegmentRules rules = SegmentRules.fromJson(json, config);
        HideCriteria hideCriteria = HideCriteria.fromJson(json, config);
        // An object without a name key is a code-block item, and its whole object is parsed as an
        // ExperimentItem.
        if (!json.has(KEYS[1])) {
            return new BlockItem(ExperimentItem.fromJson(json), rules, hideCriteria);
        }
        String name = json.getString(KEYS[1]);
        Object value = json.opt(KEYS[2]);
        // When the flag key is missing, flag defaults to false.
        boolean flag = json.optBoolean(KEYS[3], false);
        // The runtime type of the JSON value picks the subclass. Integer is tested before Number,
        // so 5 becomes an IntegerElement while 5.5 (a Double) becomes a NumericElement holding
        // 5.5.
        if (value instanceof Boolean) {
            return new BooleanElement(name, (Boolean) value, flag, rules, hideCriteria);
        } else if (value instanceof String) {
            return new StringElement(name, (String) value, flag, rules, hideCriteria);
        } else if (value instanceof Integer) {
            return new IntegerElement(name, (Integer) value, flag, rules, hideCriteria);
        } else if (value instanceof Number) {
            return new NumericElement(name, ((Number) value).doubleValue(), flag, rules, hideCriteria);
        }
        // Any other value, such as an object or array, goes to a plain NamedElement. The JSON null
        // sentinel becomes a real null, and a missing value key also gives null, because opt
        // returns null.
        return new NamedElement(name, value == JSONObject.NULL ? null : value, flag, rules, hideCriteria);
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The type is written first, then rules and hide criteria, and the subclass writes last,
        // so a subclass key with the same name would replace an earlier one.
        json.put(KEYS[0], getType());
        segmentRules.toJson(json);
        hideCriteria.toJson(json);
        applyJson(json);
        return json;
    }

    // Writes the element's own fields into its JSON object.
    protected abstract void applyJson(JSONObject json) throws JSONException;

    public abstract String getType();

    // Adds the code-block items this element carries.
    public void collectItems(List<ExperimentItem> items) {
    }

    @Override
    public List<Criterion> getElements() {
        return segmentRules.getAll();
    }

    @Override
    public List<Criterion> getAlternateElements() {
        return hideCriteria.getAll();
    }

    @Override
    public boolean accept(EntityVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Entity> getChildren() {
        return Collections.emptyList();
    }

    // Value equality: same element type carrying the same items (NamedElement adds name and value).
    @Override
    public boolean equals(Object o) {
        // Two elements of the same class that both add no items compare equal here unless a
        // subclass overrides equals.
        return this == o || o != null && o.getClass() == getClass() && items().equals(((Flags) o).items());
    }

    @Override
    public int hashCode() {
        // Uses the same inputs as equals (class and collected items), so equal objects get equal
        // hashes.
        return getClass().hashCode() * 31 + items().hashCode();
    }

    /**
     * Builds a fresh list on each call, so equals and hashCode re-collect every time.
     */
    private List<ExperimentItem> items() {
        List<ExperimentItem> items = new ArrayList<>();
        collectItems(items);
        return items;
    }

    // A variable name as shown in log messages.
    static String format(String name) {
        // Example: x becomes 'x'. Null stays null instead of being wrapped in quotes.
        return name == null ? null : '\'' + name + '\'';
    }

    // The full name of a dynamic variable: its name with its type (and nested type).
    static String qualifiedName(String type, String nestedType, String name) {
        // Example: ("array", "int", "x") gives x:array<int>, and ("int", null, "x") gives x:int.
        return nestedType == null ? name + ':' + type : name + ':' + type + '<' + nestedType + '>';
    }

    static String getDefaultUserId() {
        return KEYS[4];
    }
}
