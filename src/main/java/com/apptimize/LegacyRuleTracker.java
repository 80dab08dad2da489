/*
 * Tracks which legacy rule is being walked. Its result is the visited rule itself, unchanged.
 */
package com.apptimize;

// Legacy pipeline evaluator: the legacy rule currently being walked.
class LegacyRuleTracker extends Evaluator<LegacyRule, LegacyRule> {
    LegacyRuleTracker() {
        super(LegacyRule.class, null);
    }

    @Override
    protected LegacyRule evaluate(LegacyRule rule) {
        return rule;
    }

    /**
     * Returns the Evaluator's current result, which is null before any rule has been evaluated.
     */
    LegacyRule getRule() {
        return getResult();
    }
}
