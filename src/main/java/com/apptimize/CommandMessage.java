/*
 * Holds the parsed server config as immutable lists and serves as the root Entity for visitors.
 * fromJson reads each top-level array through its element type's own parser, and toJson writes the
 * same keys back. The child list that visitors walk holds only rules, rule sets, experiments and
 * audience rules; requirements and conditional items sit beside the tree and are reached through
 * their getters. Query methods such as getExperiments rebuild their results from the tree on every
 * call.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// The server config: legacy rules, rule sets (bucketed allocations), experiments, audience rules,
// requirements and conditional items. Root of the entity tree.
public class CommandMessage extends ConfigNode implements Entity {
    // JSON keys: version, rules, rule sets, experiments, audience rules, requirements,
    // conditional items, any-conditions, all-conditions, item, rule name, rule flags (as LegacyRule reads them).
    private static final String[] KEYS = {"version", "rules", "ruleSets", "experiments", "audienceRules", "requirements",
            "conditionalItems", "any", "all", "item", "name", "flags"};

    private final int version;
    private final List<LegacyRule> rules;
    private final List<RuleSet> ruleSets;
    private final List<Experiment> experiments;
    private final List<AudienceRule> audienceRules;
    private final List<Criterion> requirements;
    private final List<ConditionalItem> conditionalItems;
    /**
     * Built once in the constructor from the copied lists, in the order rules, rule sets,
     * experiments and audience rules, and never changed afterwards.
     */
    private final List<Entity> children;

    public CommandMessage(int version, List<LegacyRule> rules, List<RuleSet> ruleSets, List<Experiment> experiments,
                          List<AudienceRule> audienceRules, List<Criterion> requirements, List<ConditionalItem> conditionalItems) {
        this.version = version;
        this.rules = unmodifiable(rules);
        this.ruleSets = unmodifiable(ruleSets);
        this.experiments = unmodifiable(experiments);
        this.audienceRules = unmodifiable(audienceRules);
        this.requirements = unmodifiable(requirements);
        this.conditionalItems = unmodifiable(conditionalItems);
        List<Entity> all = new ArrayList<>();
        all.addAll(this.rules);
        all.addAll(this.ruleSets);
        all.addAll(this.experiments);
        all.addAll(this.audienceRules);
        this.children = Collections.unmodifiableList(all);
    }

    private static <T> List<T> unmodifiable(List<T> list) {
        // Copying before wrapping keeps later changes to the caller's lists out of this message,
        // and a null list becomes empty, so the list getters never return null.
        return list == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
    }

    public static CommandMessage fromJson(JSONObject json, AppConfig config) throws JSONException, CommandException {
        List<LegacyRule> rules = new ArrayList<>();
        // A missing array comes back as null and the loop skips it, leaving an empty list; an
        // element that isn't an object makes getJSONObject throw JSONException.
        JSONArray array = json.optJSONArray(KEYS[1]);
        for (int i = 0; array != null && i < array.length(); i++) {
            rules.add(LegacyRule.fromJson(array.getJSONObject(i), config));
        }
        List<RuleSet> ruleSets = new ArrayList<>();
        array = json.optJSONArray(KEYS[2]);
        for (int i = 0; array != null && i < array.length(); i++) {
            ruleSets.add(RuleSet.fromJson(array.getJSONObject(i), config));
        }
        List<Experiment> experiments = new ArrayList<>();
        array = json.optJSONArray(KEYS[3]);
        for (int i = 0; array != null && i < array.length(); i++) {
            experiments.add(Experiment.fromJson(array.getJSONObject(i), config));
        }
        List<AudienceRule> audienceRules = new ArrayList<>();
        array = json.optJSONArray(KEYS[4]);
        for (int i = 0; array != null && i < array.length(); i++) {
            audienceRules.add(AudienceRule.fromJson(array.getJSONObject(i), config));
        }
        List<ConditionalItem> items = new ArrayList<>();
        array = json.optJSONArray(KEYS[6]);
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            // The any and all lists are optional and stay null when they are absent, but a missing
            // item object makes getJSONObject throw, which aborts the whole parse.
            items.add(new ConditionalItem(criteria(item.optJSONArray(KEYS[7]), config), criteria(item.optJSONArray(KEYS[8]), config),
                    ExperimentItem.fromJson(item.getJSONObject(KEYS[9]))));
        }
        // A missing version becomes 0 through optInt, and a missing requirements array gives null
        // here, which the constructor turns into an empty list.
        return new CommandMessage(json.optInt(KEYS[0]), rules, ruleSets, experiments, audienceRules,
                criteria(json.optJSONArray(KEYS[5]), config), items);
    }

    private static List<Criterion> criteria(JSONArray array, AppConfig config) throws JSONException {
        // Returns null rather than an empty list, so a conditional item can tell an absent
        // condition list from an empty one.
        if (array == null) {
            return null;
        }
        List<Criterion> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(Criterion.fromJson(array.getJSONObject(i), config));
        }
        return list;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], version);
        JSONArray array = new JSONArray();
        for (LegacyRule rule : rules) {
            // Rules are written as a name plus optional flags, and the flags key is left out when
            // getFlags returns null.
            JSONObject js = new JSONObject().put(KEYS[10], rule.getName());
            if (rule.getFlags() != null) {
                JSONArray flags = new JSONArray();
                for (Flags flag : rule.getFlags()) {
                    flags.put(flag.toJson());
                }
                js.put(KEYS[11], flags);
            }
            array.put(js);
        }
        json.put(KEYS[1], array);
        array = new JSONArray();
        for (RuleSet ruleSet : ruleSets) {
            array.put(ruleSet.toJson());
        }
        json.put(KEYS[2], array);
        array = new JSONArray();
        for (Experiment experiment : experiments) {
            array.put(experiment.toJson());
        }
        json.put(KEYS[3], array);
        array = new JSONArray();
        for (AudienceRule rule : audienceRules) {
            array.put(rule.toJson());
        }
        json.put(KEYS[4], array);
        json.put(KEYS[5], Criterion.toJsonArray(requirements));
        array = new JSONArray();
        for (ConditionalItem item : conditionalItems) {
            JSONObject js = new JSONObject().put(KEYS[7], Criterion.toJsonArray(item.getAnyConditions()));
            // The all list is written only when it is present, so an item parsed without it still
            // has no all list after a round trip; the any list is written every time.
            if (item.getAllConditions() != null) {
                js.put(KEYS[8], Criterion.toJsonArray(item.getAllConditions()));
            }
            array.put(js.put(KEYS[9], item.getItem().toJson()));
        }
        json.put(KEYS[6], array);
        return json;
    }

    @Override
    public int getVersion() {
        return version;
    }

    public Iterable<LegacyRule> getRules() {
        return rules;
    }

    // Every experiment of the tree, including those under rule sets.
    public List<Experiment> getExperiments() {
        List<Experiment> result = new ArrayList<>();
        collectExperiments(children, result);
        return result;
    }

    private static void collectExperiments(List<Entity> entities, List<Experiment> result) {
        for (Entity entity : entities) {
            // The search stops at an experiment, so an experiment nested under another experiment
            // is not collected; everything else is searched depth-first in tree order.
            if (entity instanceof Experiment) {
                result.add((Experiment) entity);
            } else {
                collectExperiments(entity.getChildren(), result);
            }
        }
    }

    // The experiment (variant) with the given id, or null.
    public Experiment getExperiment(long id) {
        // A linear search over a newly built list that returns the first match in tree order, so
        // with duplicate ids the earlier experiment hides the later one.
        for (Experiment experiment : getExperiments()) {
            if (experiment.getId() == id) {
                return experiment;
            }
        }
        return null;
    }

    // Experiments reported to a sync peer with their targeting results.
    public List<JsonExportable> getEvents() {
        // A new list on every call, so callers can change it without touching the message.
        return new ArrayList<JsonExportable>(getExperiments());
    }

    // Criteria resolved once per pass before the walk: the conditions of the audience rules.
    public Iterable<Criterion> getDependencies() {
        List<Criterion> result = new ArrayList<>();
        // Conditions are joined in rule order with duplicates kept, and no audience rules gives an
        // empty list.
        for (AudienceRule rule : audienceRules) {
            result.addAll(rule.getConditions());
        }
        return result;
    }

    public List<Criterion> getRequirements() {
        return requirements;
    }

    public Iterable<ConditionalItem> getConditionalItems() {
        return conditionalItems;
    }

    @Override
    public boolean accept(EntityVisitor visitor) {
        // Visits only this node; accept does not walk the children itself.
        return visitor.visit(this);
    }

    @Override
    public List<Entity> getChildren() {
        return children;
    }
}
