/*
 * Walks a tree of command entities to choose which Experiment applies per key, using two keys for
 * bucketing and an EvaluationContext for conditions. Each RuleSet pushes the bucket it computes
 * onto indexStack while its children are walked, each Action picks its elements or its default
 * elements by the innermost bucket, and each Experiment reached is checked against its conditions
 * and stored in rulesByKey. lookupValue and keeps read rulesByKey, so they only see results after
 * visit has run over the tree. Child lists are walked through a NodeSearcher wrapping this
 * resolver, which descends into an entity's children only when the resolver does not accept it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

class TreeResolver extends Visitor {
    private final String firstKey;
    private final String secondKey;
    private final EvaluationContext context;

    /**
     * One bucket per RuleSet being walked; nested RuleSets stack, and Actions use only the top
     * entry.
     */
    private Stack<Integer> indexStack = new Stack<>();
    /**
     * The Experiment kept per key after the condition and conflict rules in registerRule; a
     * HashMap, so iteration order is unspecified.
     */
    private Map<String, Experiment> rulesByKey = new HashMap<>();

    private static final String[] strings;

    static {
        strings = new String[] { decode(""), decode("") };
    }

    // Decodes a masked string literal.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 11;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 45;
                    break;
                default:
                    key = 63;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public TreeResolver(EvaluationContext context, String firstKey, String secondKey) {
        this.context = context;
        this.firstKey = firstKey;
        this.secondKey = secondKey;
    }

    @Override
    public boolean visit(Entity step) {
        // Returning true stops the surrounding NodeSearcher from descending; Experiments, and
        // Actions outside any RuleSet, return false, so their children are still searched.
        if (step instanceof CommandMessage) {
            visitAll(step.getChildren());
            return true;
        } else if (step instanceof RuleSet) {
            RuleSet rules = (RuleSet) step;
            // Push and pop bracket the child walk so sibling RuleSets never see each other's
            // bucket.
            indexStack.push(rules.computeBucket(firstKey, secondKey));
            visitAll(rules.getChildren());
            indexStack.pop();

            return true;
        } else if (step instanceof Action) {
            if (indexStack.empty()) {
                return false;
            } else {
                Integer bucketIndex = indexStack.peek();
                applyRuleSet((Action) step, bucketIndex);
                return true;
            }

        } else if (step instanceof Experiment) {
            registerRule((Experiment) step);
            return false;
        } else {
            return false;
        }
    }

    public <T> T lookupValue(String instance, String name) {
        if (rulesByKey.size() == 0) {
            return null;
        }

        // Only one experiment is consulted: whichever the HashMap iteration yields first, so with
        // several keys registered the choice does not depend on instance or name.
        Experiment experiment = rulesByKey.values().iterator().next();
        // The built name is matched against NamedElement flag names with equals.
        String key = String.format(strings[0], name, instance);
        NamedElement flag = null;
        for (Flags e : experiment.getFlags()) {
            if (e instanceof NamedElement && ((NamedElement) e).getName().equals(key)) {
                flag = (NamedElement) e;
                break;
            }
        }

        // Unchecked cast: a caller expecting another type gets ClassCastException where the result
        // is used, not here.
        return flag == null ? null : (T) flag.getValue();
    }

    // Whether the walk leaves this experiment in force: one without values takes no part in it (see registerRule);
    // one with values must be the one kept for its key, which its conditions passing requires.
    boolean keeps(Experiment experiment) {
        return AppUtils.isNullOrEmpty(experiment.getFlags()) || rulesByKey.get(experiment.getKey()) == experiment;
    }

    private void applyRuleSet(Action action, Integer bucket) {
        List<BucketRange> infos = action.getRanges().getAll();

        List<Entity> elementsToVisit = new ArrayList<>();
        boolean inRange = false;

        // Ranges are half-open, start <= bucket < end. With [0,50) and [50,100), bucket 50 fails
        // the first, matches the second and stops; every range adds the same action.getElements(),
        // so ranges only decide between elements and defaults.
        for (int i = 0; bucket != null && i < infos.size(); ++i) {
            BucketRange info = infos.get(i);
            if (info.getStart() <= bucket) {
                if (info.getEnd() > bucket) {
                    elementsToVisit.addAll(action.getElements());
                    inRange = true;
                    break;
                }
            }
        }

        // A null bucket, or one outside every range, falls back to the default elements.
        if (!inRange) {
            elementsToVisit.addAll(action.getDefaultElements());
        }

        if (!elementsToVisit.isEmpty()) {
            visitAll(elementsToVisit);
        }
    }

    private void registerRule(Experiment experiment) {
        // Experiments with no flags are dropped before any condition is evaluated.
        if (AppUtils.isNullOrEmpty((experiment.getFlags()))) {
            return;
        }

        List<Criterion> rules = experiment.getConditions();
        boolean passCondition = true;
        if (!AppUtils.isNullOrEmpty(rules)) {
            for (Criterion rule : rules) {
                final Boolean result = rule.evaluate(context);
                // A null result counts as failure and stops evaluation at that condition; an
                // experiment with no conditions passes.
                if (result == null || !result) {
                    passCondition = false;
                    break;
                }
            }
        }

        if (!passCondition) {
            return;
        }

        boolean register = true;
        // Per key, a new experiment with conditions replaces the previous one, with a debug line
        // giving both timestamps when both have conditions; one without conditions replaces only a
        // previous one that had none. Conditional A then unconditional B keeps A; B then A also
        // keeps A.
        if (rulesByKey.containsKey(experiment.getKey())) {
            Experiment prevRule = rulesByKey.get(experiment.getKey());
            if (!AppUtils.isNullOrEmpty(prevRule.getConditions()) && !AppUtils.isNullOrEmpty(rules)) {
                ApptimizeLogger.debugLocal(LogTags.tag, String.format(strings[1], prevRule.getTimestamp(), experiment.getTimestamp()));
            } else if (AppUtils.isNullOrEmpty(rules)) {
                register = AppUtils.isNullOrEmpty(prevRule.getConditions());
            }
        }

        if (register) {
            rulesByKey.put(experiment.getKey(), experiment);
        }
    }

    private void visitAll(List<Entity> entities) {
        // Each entity goes through the NodeSearcher, so when visit returns false for it, its
        // children are tried in turn.
        Visitor descender = new NodeSearcher(this);
        for (Entity step : entities) {
            step.accept(descender);
        }
    }
}
