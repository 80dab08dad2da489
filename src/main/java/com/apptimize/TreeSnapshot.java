/*
 * Builds, from the enrolled experiments, a flat list of property changes keyed by view paths, then
 * narrows it level by level as the view tree is walked. of() makes the root snapshot, and each
 * forChild call keeps what ends at the matching child and passes the rest down with one path
 * element removed. forChild also clears and refills the shared NodeDataContext.pendingValues with
 * the bound values for the child's view. A caller must therefore read those values before asking
 * for the next child.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;

// The experiment changes and rules that apply below one node of the view tree. Each target is
// a path of node identities (root first); a node takes the targets whose path starts with its
// identity, keeps those that end at it and hands the rest on to its children.
class TreeSnapshot {
    // A change (a ChangeEvent, with the property values it sets) or a Rule, for the view at the end of path.
    static class Target {
        /**
         * A path of one element means the target is the child whose identity matches it; forChild
         * shortens the path by one per level.
         */
        final List<ValueMap> path;
        final Object item;
        final Map<String, Object> values;

        Target(List<ValueMap> path, Object item, Map<String, Object> values) {
            this.path = path;
            this.item = item;
            // A null map becomes an empty one, so forChild can iterate it without a check.
            this.values = values == null ? Collections.<String, Object>emptyMap() : values;
        }
    }

    private static final TreeSnapshot EMPTY = new TreeSnapshot(Collections.<Target>emptyList());

    private final List<Target> targets;
    private final List<ChangeEvent> changes = new ArrayList<>();
    private final List<Rule> rules = new ArrayList<>();

    TreeSnapshot(List<Target> targets) {
        this.targets = targets;
    }

    static TreeSnapshot empty() {
        return EMPTY;
    }

    // The targets of the enrolled variants' change lists (parsed by ActionParser): each property change, with its
    // value, for the view at the end of its path. A change list that does not parse is left out.
    static TreeSnapshot of(ExperimentSet set) {
        List<Target> targets = new ArrayList<>();
        // Only enrolled experiments contribute, and a null change list counts as no changes.
        for (Experiment experiment : set.findExperiments(set.getEnrolledIds())) {
            try {
                for (ChangeEvent change : experiment.getChanges() == null ? Collections.<ChangeEvent>emptyList()
                        : ActionParser.parseActions(experiment.getChanges())) {
                    // Other event kinds, and property changes without a property name, are skipped
                    // because they would have no key for the values map.
                    if (change instanceof PropertyChangeEvent && ((PropertyChangeEvent) change).getProperty() != null) {
                        PropertyChangeEvent v = (PropertyChangeEvent) change;
                        targets.add(new Target(v.getPath(), v, Collections.singletonMap(v.getProperty(), v.getValue())));
                    }
                }
            } catch (JSONException e) {
                // parseActions fails before any of its changes are added, so an experiment whose
                // list does not parse leaves nothing partial behind; the others still contribute.
                ApptimizeLogger.warningThrowable(TreeSnapshot.class.getSimpleName(), String.valueOf(experiment.getId()), e);
            }
        }
        return new TreeSnapshot(targets);
    }

    // The snapshot of the child with this identity; fills the child's values into context.
    TreeSnapshot forChild(ValueMap identity, NodeDataContext context) {
        List<Target> below = new ArrayList<>();
        // The child is created before the loop so that rules and changes ending here go into its
        // lists while below is still being filled.
        TreeSnapshot child = new TreeSnapshot(below);
        // pendingValues is reused across calls and cleared first, so afterwards it holds only this
        // child's values and nothing from an earlier sibling.
        context.pendingValues.clear();
        for (Target target : targets) {
            // A target with an empty path, or with another first identity, belongs to a different
            // branch and is dropped here.
            if (target.path.isEmpty() || !target.path.get(0).equals(identity)) {
                continue;
            }
            if (target.path.size() > 1) {
                // subList is a view of the parent's path, not a copy; for example, path [A, B, C]
                // seen at child A passes [B, C] on.
                below.add(new Target(target.path.subList(1, target.path.size()), target.item, target.values));
                continue;
            }
            // An item that is neither a Rule nor a ChangeEvent still has its values applied below,
            // but is listed nowhere.
            if (target.item instanceof Rule) {
                child.rules.add((Rule) target.item);
            } else if (target.item instanceof ChangeEvent) {
                child.changes.add((ChangeEvent) target.item);
            }
            for (Map.Entry<String, Object> value : target.values.entrySet()) {
                // A name for which the inspector finds no binding on this view is ignored; if two
                // targets hit the same binding, the later one in the list wins.
                ViewPropertyBinding<?, ?, ?> binding = context.inspector.find(context.view, value.getKey());
                if (binding != null) {
                    context.pendingValues.put(binding, value.getValue());
                }
            }
        }
        return child;
    }

    boolean isEmpty() {
        // True for a node with nothing of its own and nothing to pass to its children.
        return targets.isEmpty() && changes.isEmpty() && rules.isEmpty();
    }

    Collection<ChangeEvent> getChanges() {
        return changes;
    }

    List<Rule> getRules() {
        return rules;
    }

    Integer getHash() {
        // The node's own changes and rules count in full, while descendant targets count only by
        // their number.
        return Objects.hash(changes, rules, targets.size());
    }
}
