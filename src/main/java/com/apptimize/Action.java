/*
 * Parses, holds and writes back one allocation node of the experiment tree. fromJson reads range
 * objects and two element arrays into Experiments, and toJson writes the same keys back. accept
 * and getChildren let an EntityVisitor walk the node. Every list is copied into an unmodifiable
 * one at construction, so an Action never changes after it is built.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A traffic allocation of a RuleSet: its elements apply when the rule set's bucket lies in one of its
// [start, end) ranges; its default elements apply when it lies in none.
public class Action implements Entity {
    // JSON keys: ranges, range start, range end, elements, default elements.
    private static final String[] KEYS = {"ranges", "start", "end", "elements", "defaults"};

    // The bucket ranges of an action.
    public static final class Ranges {
        private final List<BucketRange> ranges;

        Ranges(List<BucketRange> ranges) {
            // The list is copied before it is wrapped, so later changes to the caller's list do
            // not reach this object.
            this.ranges = Collections.unmodifiableList(new ArrayList<>(ranges));
        }

        public List<BucketRange> getAll() {
            return ranges;
        }
    }

    private final Ranges ranges;
    private final List<Entity> elements;
    private final List<Entity> defaultElements;
    private final List<Entity> children;

    public Action(List<BucketRange> ranges, List<Experiment> elements, List<Experiment> defaultElements) {
        this.ranges = new Ranges(ranges);
        this.elements = Collections.unmodifiableList(new ArrayList<Entity>(elements));
        this.defaultElements = Collections.unmodifiableList(new ArrayList<Entity>(defaultElements));
        // Children hold the elements first and the default elements after them, so a visitor
        // walking getChildren sees them in that order.
        List<Entity> all = new ArrayList<>(elements);
        all.addAll(defaultElements);
        this.children = Collections.unmodifiableList(all);
    }

    public static Action fromJson(JSONObject json, AppConfig config) throws JSONException {
        List<BucketRange> ranges = new ArrayList<>();
        JSONArray array = json.optJSONArray(KEYS[0]);
        // A missing ranges array gives an empty list rather than an error. A range entry that
        // lacks start or end makes getInt throw JSONException.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject range = array.getJSONObject(i);
            ranges.add(new BucketRange(range.getInt(KEYS[1]), range.getInt(KEYS[2])));
        }
        // Absent element or default arrays parse to empty lists in the same way.
        return new Action(ranges, parseElements(json.optJSONArray(KEYS[3]), config), parseElements(json.optJSONArray(KEYS[4]), config));
    }

    private static List<Experiment> parseElements(JSONArray array, AppConfig config) throws JSONException {
        List<Experiment> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(Experiment.fromJson(array.getJSONObject(i), config));
        }
        return list;
    }

    public JSONObject toJson() throws JSONException {
        JSONArray ranges = new JSONArray();
        for (BucketRange info : this.ranges.getAll()) {
            ranges.put(new JSONObject().put(KEYS[1], info.getStart()).put(KEYS[2], info.getEnd()));
        }
        // All three keys are always written, with empty arrays where a list is empty, so the
        // output carries every key that fromJson reads.
        return new JSONObject().put(KEYS[0], ranges).put(KEYS[3], elementsToJson(elements)).put(KEYS[4], elementsToJson(defaultElements));
    }

    private static JSONArray elementsToJson(List<Entity> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (Entity entity : list) {
            // The cast holds because the constructor accepts only Experiment lists, so every
            // stored element is an Experiment.
            array.put(((Experiment) entity).toJson());
        }
        return array;
    }

    public Ranges getRanges() {
        return ranges;
    }

    public List<Entity> getElements() {
        return elements;
    }

    public List<Entity> getDefaultElements() {
        return defaultElements;
    }

    @Override
    public boolean accept(EntityVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Entity> getChildren() {
        return children;
    }
}
