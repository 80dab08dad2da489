package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that describes a set of experiments and variants
 */
public class ExperimentSet {
    /**
     * Class name for debugging purposes.
     */
    public static final String className = ExperimentSet.class.getSimpleName();

    /**
     * Root session object.
     */
    private final Session root;

    /**
     * Map of variants.
     * Key is variant name.
     */
    private final Map<String, NamedElement> variants;

    /**
     * Map of controls.
     * Key is control name.
     */
    private final Map<String, NamedElement> controls;

    /**
     * List of items.
     */
    private final List<ExperimentItem> items;

    /**
     * Set of enrolled IDs.
     */
    private final Set<Long> enrolledIds;

    /**
     * Set of excluded IDs.
     */
    private final Set<Long> excludedIds;

    /**
     * Set of matching names.
     */
    private final Set<String> names;

    /**
     * Map of named values.
     */
    private final Map<String, Long> values;

    /**
     * List label.
     */
    private final String label;

    /**
     * Enabled flag.
     */
    private final boolean enabled;

    /**
     * Constructor.
     *
     * @param root Root session object
     * @param variants Map of variants. Key is variant name.
     * @param controls Map of controls. Key is control name.
     * @param values Map of named values.
     * @param enrolledIds Set of enrolled variant IDs.
     * @param excludedIds Set of excluded exp IDs.
     * @param names Set of experiment names.
     * @param items List of items.
     * @param label Label.
     * @param enabled Enabled.
     */
    public ExperimentSet(Session root, Map<String, NamedElement> variants, Map<String, NamedElement> controls,
            Map<String, Long> values, Set<Long> enrolledIds, Set<Long> excludedIds,
            Set<String> names, List<ExperimentItem> items, String label, boolean enabled) {
        this.root = root;
        this.variants = Collections.unmodifiableMap(new HashMap<>(variants));
        this.controls = Collections.unmodifiableMap(new HashMap<>(controls));
        this.values = Collections.unmodifiableMap(new HashMap<>(values));
        this.enrolledIds = Collections.unmodifiableSet(new HashSet<>(enrolledIds));
        this.excludedIds = Collections.unmodifiableSet(new HashSet<>(excludedIds));
        this.names = Collections.unmodifiableSet(new HashSet<>(names));
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.label = label;
        this.enabled = enabled;

        EventLogger.logListItems(strings[11], this.items);

        if (root == null || variants == null || controls == null || values == null ||
                enrolledIds == null || names == null) {
            throw new NullPointerException();
        }
    }

    /**
     * Retrieves experiment list items.
     *
     * @return List of experiment list items.
     */
    public List<ExperimentItem> getItems() {
        EventLogger.logStackTrace(strings[10]);

        return items;
    }


    /**
     * Retrieves root message.
     *
     * @return Root message object.
     */
    public Session getRoot() {
        return root;
    }

    /**
     * Retrieves variants map.
     *
     * @return Map of variants where key is variant's name and value is
     *          the named element.
     */
    public Map<String, NamedElement> getVariants() {
        return variants;
    }

    /**
     * Retrieves controls map.
     *
     * @return Map of control where key is control's name and value is
     *          the named element.
     */
    public Map<String, NamedElement> getControls() {
        return controls;
    }

    /**
     * Retrieves matching names.
     *
     * @return Set of matching names.
     */
    public Set<String> getNames() {
        return names;
    }

    /**
     * Retrieves values.
     *
     * @return Map of <String, Long>.
     */
    public Map<String, Long> getValues() {
        return values;
    }

    /**
     * Retrieves list activation label.
     *
     * @return String value.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Retrieves enrolled variant IDs.
     *
     * @return Set of enrolled variant IDs.
     */
    public Set<Long> getEnrolledIds() {
        return enrolledIds;
    }

    /**
     * Retrieves excluded experiments IDs.
     *
     * @return Set of excluded experiments IDs.
     */
    public Set<Long> getExcludedIds() {
        return excludedIds;
    }

    /**
     * Compares two experiment sets and notifies a listener about changes.
     * Experiments of the old set are unenrolled with one of these reasons:
     * 1) EXPERIMENT_WINNER_SELECTED when a winner was selected for them.
     * 2) EXPERIMENT_STOPPED when the new experiment list no longer has them.
     * 3) VARIANT_CHANGED when their variant is no longer enrolled.
     * 4) OTHER when the new set does not contain them.
     * Experiments of the new set that are new or changed are enrolled.
     *
     * @param oldSet Old experiment set.
     * @param newSet New experiment set.
     * @param listener Listener.
     */
    public static void notifyChanges(final ExperimentSet oldSet,
                                     final ExperimentSet newSet,
                                     final EnrollmentListener listener) {
        // Parameter check
        if (listener == null) {
            return;
        }

        // Set of enrolled experiments for old set
        Set<Long> oldIds = new HashSet<>();
        if (oldSet != null) {
            oldIds.addAll(oldSet.getEnrolledIds());
        }

        // Set of enrolled experiments for the new set
        Set<Long> enrolledIds = new HashSet<>();
        Set<Long> experimentIds = new HashSet<>();
        Set<Long> listedIds = new HashSet<>();
        if (newSet != null) {
            enrolledIds.addAll(newSet.getEnrolledIds());
            CommandMessage experimentList = newSet.getExperimentList();
            if (experimentList != null) {
                for (Experiment experiment : experimentList.getExperiments()) {
                    listedIds.add(experiment.getExperimentId());
                }
            }
        }

        // Experiments to be removed
        List<Experiment> oldExperiments = (oldSet != null)
                ? oldSet.findExperiments(oldIds) : new ArrayList<Experiment>();

        // Matching names found in the experiment list
        Set<String> winnerNames = (newSet != null)
                ? newSet.findMatchingNames() : new HashSet<String>();

        // New experiments
        List<Experiment> newExperiments = (newSet != null)
                ? newSet.findExperiments(enrolledIds) : new ArrayList<Experiment>();

        Set<Long> unchangedIds = new HashSet<>(oldIds);
        unchangedIds.removeAll(enrolledIds);

        // Makes unique set of new experiments.
        for (Experiment e : newExperiments) {
            experimentIds.add(e.getExperimentId());
        }

        Set<Long> changedIds = new HashSet<>();
        Set<Long> allExperiments = new HashSet<>();

        // Un-enroll experiments which are no longer relevant.
        for (Experiment experiment : oldExperiments) {
            allExperiments.add(experiment.getExperimentId());
            if (winnerNames.contains(experiment.getExperimentName())) {
                listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.EXPERIMENT_WINNER_SELECTED);
                continue;
            }

            if (!listedIds.contains(experiment.getExperimentId())) {
                listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.EXPERIMENT_STOPPED);
                continue;
            }

            if (experimentIds.contains(experiment.getExperimentId())) {
                if (enrolledIds.contains(experiment.getVariantId())) {
                    // In case experiment didn't change skip it.
                    continue;
                }

                // Experiment variant changed.
                listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.VARIANT_CHANGED);
                changedIds.add(experiment.getExperimentId());
                continue;
            }

            listener.onUnenrolled(experiment, Apptimize.UnenrollmentReason.OTHER);
        }

        // Set of old experiments
        Set<Long> setOldExp = new HashSet<>();
        for (Experiment e : oldExperiments) {
            setOldExp.add(e.getExperimentId());
        }

        // Re-enroll all the experiments which are still relevant
        for (Experiment e : newExperiments) {
            // When experiment is in the old experiments and hasn't changed,
            // don't update
            if (setOldExp.contains(e.getExperimentId()) && !changedIds.contains(e.getExperimentId())) {
                continue;
            }

            // Experiment is new or changed. Activate it
            listener.onEnrolled(e);
        }
    }

    /*
     * Retrieves the experiment list held by the root's config.
     */
    public CommandMessage getExperimentList() {
        // Retrieves experiment list
        ConfigNode node = getRoot() == null ? null : getRoot().getConfig();
        return node instanceof CommandMessage ? (CommandMessage) node : null;
    }

    /*
     * Looks for experiments with given IDs.
     *
     * @param ids Experiment IDs.
     * @return Experiments list.
     */
    public List<Experiment> findExperiments(Set<Long> ids) {
        List<Experiment> experiments = new ArrayList<>();

        if (ids == null) {
            return experiments;
        }

        CommandMessage experimentList = getExperimentList();
        if (experimentList == null) {
            return experiments;
        }

        for (Long id : ids) {
            Experiment e = experimentList.getExperiment(id.longValue());
            if (e != null) {
                experiments.add(e);
            }
        }

        return experiments;
    }

    /*
     * Searches for names of rules that contain one of the controls.
     *
     * @return Set of names.
     */
    public Set<String> findMatchingNames() {
        Set<String> result = new HashSet<>();
        CommandMessage experimentList = getExperimentList();
        if (experimentList == null) {
            return result;
        }

        // Control elements
        Collection<NamedElement> enrolledVariants =
                getControls().values();

        for (LegacyRule r : experimentList.getRules()) {
            if (r.getFlags() == null) {
                continue;
            }

            for (Flags flags : r.getFlags()) {
                if (enrolledVariants.contains(flags)) {
                    result.add(r.getName());
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Retrieves the enabled flag.
     *
     * @return Enabled flag.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Converts experiment set into JSON string.
     *
     * @param experimentSet ExperimentSet object.
     * @return String that contains JSON data.
     */
    public static synchronized String toJsonString(final ExperimentSet experimentSet) {
        if (experimentSet == null) {
            return null;
        }

        String json = null;

        try {
            json = experimentSet.toJson().toString();
        } catch (JSONException ignore) {
        }

        return json;
    }

    /**
     * Creates experiment set from JSON string.
     *
     * @param jsonString String containing JSON objects.
     * @param config AppConfig object.
     * @return ExperimentSet object.
     */
    public static synchronized ExperimentSet fromJsonString(final String jsonString,
                                                            final AppConfig config) {
        ExperimentSet experimentSet;

        try {
            experimentSet = fromJson(new JSONObject(jsonString), config);
        } catch (JSONException | CommandException ignore) {
            return null;
        }

        return experimentSet;
    }

    /**
     * Converts object into JSON string.
     *
     * @return JSONObject containing data.
     */
    public synchronized JSONObject toJson() throws JSONException {
        // JSON object
        JSONObject object = new JSONObject();

        // holds root session object
        object.put(strings[20], root.toJson());

        // holds JSON object of variants map
        object.put(strings[18], variantsToJson());

        // holds JSON object of control map
        object.put(strings[12], controlsToJson());

        // holds array of items
        object.put(strings[21], itemsToJson());

        object.put(strings[19], enrolledIdsToJson());

        object.put(strings[14], excludedIdsToJson());

        // holds array of names
        object.put(strings[17], namesToJson());

        // experiment set label
        object.put(strings[15], label);

        // enabled flag
        object.put(strings[16], enabled);

        object.put(strings[13], valuesToJson());

        return object;
    }

    /**
     * Converts object variants map into JSON string.
     *
     * @return JSONObject containing data.
     */
    private synchronized JSONObject variantsToJson() throws JSONException {
        if (variants == null) {
            return null;
        }

        JSONObject variantsObj = new JSONObject();

        for (Map.Entry<String, NamedElement> e : variants.entrySet()) {
            variantsObj.put(e.getKey(), e.getValue().toJson());
        }

        return variantsObj;
    }

    /**
     * Converts object controls map into JSON string.
     *
     * @return JSONObject containing data.
     */
    private synchronized JSONObject controlsToJson() throws JSONException {
        if (controls == null) {
            return null;
        }

        JSONObject control = new JSONObject();

        for (Map.Entry<String, NamedElement> e : controls.entrySet()) {
            control.put(e.getKey(), e.getValue().toJson());
        }

        return control;
    }

    /**
     * Converts object items list into JSON string.
     *
     * @return JSONArray containing data.
     */
    private synchronized JSONArray itemsToJson() throws JSONException {
        if (items == null) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (ExperimentItem e : items) {
            array.put(e.toJson());
        }

        return array;
    }

    /**
     * Converts object enrolled IDs set into JSON string.
     *
     * @return JSONArray containing data.
     */
    private synchronized JSONArray enrolledIdsToJson() {
        if (enrolledIds == null) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (Long e : enrolledIds) {
            array.put(e);
        }

        return array;
    }

    /**
     * Converts object excluded IDs set into JSON string.
     *
     * @return JSONArray containing data.
     */
    private synchronized JSONArray excludedIdsToJson() {
        if (excludedIds == null) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (Long e : excludedIds) {
            array.put(e);
        }

        return array;
    }

    /**
     * Converts object names set into JSON string.
     *
     * @return JSONArray containing data.
     */
    private synchronized JSONArray namesToJson() {
        if (names == null) {
            return null;
        }

        JSONArray array = new JSONArray();

        for (String e : names) {
            array.put(e);
        }

        return array;
    }

    /**
     * Converts object values map into JSON string.
     *
     * @return JSONObject containing data.
     */
    private synchronized JSONObject valuesToJson() throws JSONException {
        if (values == null) {
            return null;
        }

        JSONObject array = new JSONObject();

        for (Map.Entry<String, Long> val : values.entrySet()) {
            array.put(val.getKey(), val.getValue());
        }

        return array;
    }

    /**
     * Creates experiment set from JSONObject.
     *
     * @param object JSONObject to parse.
     * @param config AppConfig object.
     * @return ExperimentSet object.
     */
    public static ExperimentSet fromJson(final JSONObject object, final AppConfig config) throws JSONException {
        if (object == null) {
            return null;
        }

        Session root = null;
        Map<String, NamedElement> variants = null;
        Map<String, NamedElement> controls = null;
        List<ExperimentItem> items = null;
        Set<Long> enrolledIds = null;
        Set<Long> excludedIds = null;
        Set<String> names = null;
        Map<String, Long> values = null;
        String label = null;
        boolean enabled = false;

        // Takes root message object from JSON.
        root = parseRoot(object.optJSONObject(strings[8]), config);

        // Takes list of variants from JSON.
        variants = parseVariants(object.optJSONObject(strings[5]), config);

        // Takes list of control from JSON.
        controls = parseVariants(object.optJSONObject(strings[3]), config);

        items = parseItems(object.optJSONArray(strings[7]), config);

        // Takes list of enrolled IDs from JSON.
        enrolledIds = parseIds(object.optJSONArray(strings[0]));

        // Takes list of excluded IDs from JSON.
        excludedIds = parseIds(object.optJSONArray(strings[6]));

        // Takes list of names from JSON.
        names = parseNames(object.optJSONArray(strings[4]));

        label = object.optString(strings[2], null);

        enabled = object.optBoolean(strings[1], false);

        values = parseValues(object.optJSONObject(strings[9]));

        return new ExperimentSet(root, variants, controls, values, enrolledIds,
                excludedIds, names, items, label, enabled);
    }

    /**
     * Parses Session object from JSONObject.
     *
     * @param object JSONObject to parse.
     * @param config AppConfig object.
     * @return Session object.
     */
    private static Session parseRoot(final JSONObject object, final AppConfig config) throws JSONException {
        Session root = null;

        // Creates Session object from JSONObject.
        root = Session.fromJson(object, config);

        return root;
    }

    /**
     * Parses variants map from JSONObject.
     *
     * @param object JSONObject to parse.
     * @param config AppConfig object.
     * @return Variants map.
     */
    private static Map<String, NamedElement> parseVariants(final JSONObject object,
                                          final AppConfig config) throws JSONException {
        Map<String, NamedElement> variants = new HashMap<>();

        if (object != null) {
            // Iterates over JSONObject keys
            Iterator<?> keys = object.keys();

            while (keys.hasNext()) {
                String name = (String) keys.next();
                JSONObject value = object.getJSONObject(name);

                // Creates object from JSON
                NamedElement namedElement = (NamedElement) Flags.fromJson(value, config);

                variants.put(name, namedElement);
            }
        }

        return variants;
    }

    /**
     * Parses items list from JSONArray.
     *
     * @param array JSONArray containing items array.
     * @param config AppConfig object.
     * @return Items list.
     */
    static private List<ExperimentItem> parseItems(final JSONArray array,
                                             final AppConfig config) throws JSONException {
        List<ExperimentItem> items = new ArrayList<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                ExperimentItem experimentItem = ExperimentItem.fromJson(item);

                items.add(experimentItem);
            }
        }

        return items;
    }

    /**
     * Parses experiment IDs from JSONArray.
     *
     * @param array JSONArray containing array of IDs.
     * @return Set of IDs.
     */
    private static Set<Long> parseIds(JSONArray array) throws JSONException {
        Set<Long> ids = new HashSet<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                long id = array.getLong(i);

                ids.add(id);
            }
        }

        return ids;
    }

    /**
     * Parses names from JSONArray.
     *
     * @param array JSONArray containing array of names.
     * @return Set of names.
     */
    private static Set<String> parseNames(JSONArray array) throws JSONException {
        Set<String> names = new HashSet<>();

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                String name = array.getString(i);

                names.add(name);
            }
        }

        return names;
    }

    /**
     * Parses values JSONObject.
     *
     * @param json JSONObject containing values.
     * @return Values map.
     */
    private static Map<String, Long> parseValues(JSONObject json) {
        Map<String, Long> values = new HashMap<>();

        if (json != null) {
            Iterator<?> keys = json.keys();

            while (keys.hasNext()) {
                String name = (String) keys.next();
                long value = json.optLong(name);

                values.put(name, value);
            }
        }

        return values;
    }


    private static final String[] strings;
    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""
        };
        String[] decoded = new String[encoded.length];

        // Decodes the stored keys
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            int j = 0;
            if (chars.length > 0) do {
                switch (j % 5) {
                    case 0:
                        chars[j] ^= 63;
                        break;
                    case 1:
                        chars[j] ^= 43;
                        break;
                    case 2:
                        chars[j] ^= 79;
                        break;
                    case 3:
                        chars[j] ^= 5;
                        break;
                    default:
                        chars[j] ^= 26;
                        break;
                }
                j++;
            } while (j < chars.length);
            decoded[i] = new String(chars).intern();
        }
        strings = decoded;
    }

}
