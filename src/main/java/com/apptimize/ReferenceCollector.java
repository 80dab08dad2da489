/*
 * Builds per-experiment records and a registry of declared elements while an experiment tree is
 * walked. When the flag is enabled, visitExperiment stores a value for each experiment id, merging
 * with the previous run's value when one exists, and marks the id as seen. visitElement registers
 * each named element under its name, maps that name to the current experiment's id, and warns
 * about and reports duplicates. All maps, sets and lists come from the caller and are filled in
 * place.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

class ReferenceCollector extends ExperimentVisitor {

    private static final String[] STRINGS = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * Not set by the constructor, so the caller must assign it before any visit; visitElement
     * reads the current experiment from it.
     */
    ExperimentTracker experimentTracker;
    /**
     * Also assigned from outside and needed before visiting; it gates both value recording and
     * declaration tracking.
     */
    FeatureFlags flags;

    private final AppConfig context;
    private final Map<String, NamedElement> namedElements;
    private final Map<String, Long> keysByName;
    private final Map<Long, Value> previousValues;
    private final Map<Long, Value> currentValues;
    private final Set<Long> seenKeys;
    private final List<ExperimentItem> collectedElements;

    public ReferenceCollector(Map<Long, Value> previousValues,
                              Map<Long, Value> currentValues,
                              Set<Long> seenKeys,
                              Map<String, NamedElement> namedElements,
                              Map<String, Long> keysByName,
                              List<ExperimentItem> collectedElements, AppConfig context) {
        // The collections are stored by reference with no copy, so every write below is seen by
        // the caller.
        this.previousValues = previousValues;
        this.currentValues = currentValues;
        this.seenKeys = seenKeys;

        this.namedElements = namedElements;
        this.keysByName = keysByName;
        this.collectedElements = collectedElements;

        this.context = context;
    }

    // Restores an encoded string literal by XOR-ing it with a repeating five-value mask.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 99;
                    break;
                case 1:
                    mask = 90;
                    break;
                case 2:
                    mask = 28;
                    break;
                case 3:
                    mask = 11;
                    break;
                default:
                    mask = 69;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    private void recordValue(Experiment experiment) {
        // Looked up by experiment id: an existing previous value is merged with the experiment,
        // otherwise a fresh value is built from it.
        final Value previousValue = previousValues.get(experiment.getId());
        Value val;
        if (previousValue != null) {
            val = Value.merge(experiment, previousValue);
            if (DebugFlags.debug) {
                val = Value.create(experiment);
            }
        } else {
            val = Value.create(experiment);
        }

        // Replaces any value already stored under this id, and seenKeys keeps a record of every id
        // that was visited.
        currentValues.put(experiment.getId(), val);
        seenKeys.add(experiment.getId());
    }

    @Override
    public boolean visitExperiment(Experiment experiment) {
        if (flags.isEnabled()) {
            recordValue(experiment);
        }
        // Returns true whether or not the flag is enabled.
        return true;
    }

    private void trackDeclaration(Experiment experiment, Flags element) {
        boolean debug = DebugFlags.debug;
        if (element instanceof NamedElement) {
            NamedElement namedElement = ((NamedElement) element);
            String name = namedElement.getName();

            // For example, a second element named x finds the first one's entry, logs a warning
            // and reports DUPLICATE_DECLARATION; the put below then replaces the earlier element.
            boolean alreadyDeclared = namedElements.containsKey(name);
            if (alreadyDeclared) {
                if (namedElement instanceof BooleanElement) {
                    ApptimizeLogger.warningRemote(ChangeProcessor.TAG, STRINGS[2] + Flags.format(name));
                }
                // Non-boolean elements get this warning, and in debug mode a boolean element gets
                // both warnings.
                if (!(namedElement instanceof BooleanElement) || debug) {
                    ApptimizeLogger.warningRemote(ChangeProcessor.TAG, STRINGS[3] + Flags.format(name));
                }

                context.getErrorReporter().report(ErrorCodes.DUPLICATE_DECLARATION);
            }

            // Only checked when no duplicate declaration was reported, unless the debug flag is set.
            if ((!alreadyDeclared || debug) && keysByName.containsKey(name)) {
                if (namedElement instanceof BooleanElement) {
                    ApptimizeLogger.infoRemote(ChangeProcessor.TAG, STRINGS[1] + Flags.format(name) + STRINGS[4]);
                }
                if (!(namedElement instanceof BooleanElement) || debug) {
                    ApptimizeLogger.infoRemote(ChangeProcessor.TAG, STRINGS[5] + Flags.format(name) + STRINGS[0]);
                }
            }

            // The last declaration wins: both maps are overwritten, so the name now points to this
            // element and this experiment's id.
            namedElements.put(name, namedElement);
            keysByName.put(name, experiment.getId());
            // Outside debug mode a named element stops here, so it is never added to
            // collectedElements even if it is also a BlockItem.
            if (!debug) {
                return;
            }
        }

        if (element instanceof BlockItem) {
            collectedElements.add(((BlockItem) element).getItem());
        }
    }

    @Override
    public boolean visitElement(Flags element) {
        // With no current experiment or with the flag off, the element is not tracked, but
        // traversal still continues through the superclass.
        if (experimentTracker.getExperiment() != null && flags.isEnabled()) {
            trackDeclaration(experimentTracker.getExperiment(), element);
        }

        return super.visitElement(element);
    }
}
