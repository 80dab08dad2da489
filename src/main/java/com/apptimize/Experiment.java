/*
 * Parses a variant from config JSON and writes it back with toJson so a stored tree round-trips:
 * missing flags become an empty list, while missing conditions and experimentId stay absent.
 * Segment rules and hide criteria read and write their own keys in the same object and supply the
 * criteria evaluated for the sync reports. As an Entity it accepts visitors and exposes its flags
 * as children.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// One variant of an experiment in the config tree: its ids, key, names, elements (flags), conditions and change list.
public class Experiment implements Entity, JsonExportable {
    // JSON keys: id, experiment id, key, variant name, experiment name, flags, conditions, timestamp, revision, changes.
    private static final String[] KEYS = {"id", "experimentId", "key", "variantName", "experimentName", "flags", "conditions",
            "timestamp", "revision", "changes"};

    private final SegmentRules segmentRules;
    private final HideCriteria hideCriteria;
    private final long id;
    private final Long experimentId;
    private final String key;
    private final String variantName;
    private final String experimentName;
    private final List<Flags> flags;
    private final List<Criterion> conditions;
    private final int timestamp;
    private final int revision;
    // The change list for the views (read by ActionParser), or null.
    private JSONObject changes;

    public Experiment(SegmentRules segmentRules, HideCriteria hideCriteria, long id, Long experimentId, String key,
                      String variantName, String experimentName, List<Flags> flags, List<Criterion> conditions,
                      int timestamp, int revision) {
        // Null rules and criteria fall back to EMPTY and DEFAULT, so getElements and
        // getAlternateElements never meet a null field.
        this.segmentRules = segmentRules == null ? SegmentRules.EMPTY : segmentRules;
        this.hideCriteria = hideCriteria == null ? HideCriteria.DEFAULT : hideCriteria;
        this.id = id;
        this.experimentId = experimentId;
        this.key = key;
        this.variantName = variantName;
        this.experimentName = experimentName;
        // Lists are copied and wrapped as unmodifiable, so later changes to the caller's lists
        // don't reach the variant. Null flags become empty, but null conditions stay null to tell
        // absent conditions from an empty list.
        this.flags = flags == null ? Collections.<Flags>emptyList() : Collections.unmodifiableList(new ArrayList<>(flags));
        this.conditions = conditions == null ? null : Collections.unmodifiableList(new ArrayList<>(conditions));
        this.timestamp = timestamp;
        this.revision = revision;
    }

    public static Experiment fromJson(JSONObject json, AppConfig config) throws JSONException {
        List<Flags> flags = new ArrayList<>();
        // A missing flags array gives an empty list; each element is parsed with the config.
        JSONArray array = json.optJSONArray(KEYS[5]);
        for (int i = 0; array != null && i < array.length(); i++) {
            flags.add(Flags.fromJson(array.getJSONObject(i), config));
        }
        List<Criterion> conditions = null;
        // Conditions stay null unless the array is present, even when it is empty.
        array = json.optJSONArray(KEYS[6]);
        if (array != null) {
            conditions = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                conditions.add(Criterion.fromJson(array.getJSONObject(i), config));
            }
        }
        // id is required and getLong throws when it is missing; experimentId is boxed only when
        // present, missing strings become null and missing ints 0.
        Experiment experiment = new Experiment(SegmentRules.fromJson(json, config), HideCriteria.fromJson(json, config), json.getLong(KEYS[0]),
                json.has(KEYS[1]) ? Long.valueOf(json.getLong(KEYS[1])) : null, json.optString(KEYS[2], null),
                json.optString(KEYS[3], null), json.optString(KEYS[4], null), flags, conditions,
                json.optInt(KEYS[7]), json.optInt(KEYS[8]));
        // Set after construction because the constructor takes no change list.
        experiment.changes = json.optJSONObject(KEYS[9]);
        return experiment;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Rules and criteria write their own keys into this same object.
        segmentRules.toJson(json);
        hideCriteria.toJson(json);
        json.put(KEYS[0], id);
        // Written only when present, so fromJson reads it back as null.
        if (experimentId != null) {
            json.put(KEYS[1], experimentId.longValue());
        }
        // putOpt skips null values, so absent strings stay absent.
        json.putOpt(KEYS[2], key);
        json.putOpt(KEYS[3], variantName);
        json.putOpt(KEYS[4], experimentName);
        JSONArray array = new JSONArray();
        for (Flags flag : flags) {
            array.put(flag.toJson());
        }
        // Always written, as an empty array when there are no flags.
        json.put(KEYS[5], array);
        if (conditions != null) {
            json.put(KEYS[6], Criterion.toJsonArray(conditions));
        }
        json.put(KEYS[7], timestamp);
        json.put(KEYS[8], revision);
        json.putOpt(KEYS[9], changes);
        return json;
    }

    // The variant id (the id enrolled and tracked).
    public Long getId() { return id; }

    public long getVariantId() { return id; }

    // A local (settings) experiment has no separate experiment id and uses its own.
    public long getExperimentId() { return experimentId == null ? id : experimentId; }

    public String getKey() { return key; }

    public String getVariantName() { return variantName; }

    public String getExperimentName() { return experimentName; }

    public List<Flags> getFlags() { return flags; }

    public List<Criterion> getConditions() { return conditions; }

    public int getTimestamp() { return timestamp; }

    public int getRevision() { return revision; }

    public JSONObject getChanges() { return changes; }

    @Override
    public List<Criterion> getElements() { return segmentRules.getAll(); }

    @Override
    public List<Criterion> getAlternateElements() { return hideCriteria.getAll(); }

    @Override
    public Long getOriginId() { return id; }

    // Targeting report for sync: the result of each base criterion for the given context.
    @Override
    public JSONArray toJsonList(EvaluationContext context) {
        return results(getElements(), context);
    }

    // Targeting report for sync: the result of each alternate criterion for the given context.
    @Override
    public JSONArray toJsonArray(EvaluationContext context) {
        return results(getAlternateElements(), context);
    }

    private static JSONArray results(List<Criterion> criteria, EvaluationContext context) {
        JSONArray array = new JSONArray();
        for (Criterion criterion : criteria) {
            Boolean result = criterion.evaluate(context);
            // A null result is stored as JSONObject.NULL so each position still lines up with its
            // criterion.
            array.put(result == null ? JSONObject.NULL : result);
        }
        return array;
    }

    @Override
    public boolean accept(EntityVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Entity> getChildren() {
        // The flags, as a read-only view, are the variant's children.
        return Collections.<Entity>unmodifiableList(flags);
    }
}
