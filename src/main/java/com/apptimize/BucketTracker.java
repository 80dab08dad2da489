/*
 * At each RuleSet, computes the bucket from the BucketingRule's apiKey and sessionId; with no rule
 * set, the bucket is null and BranchFilter takes each action's default branch.
 */
package com.apptimize;

// The traffic bucket of the rule set being walked, computed with the rule's two ids.
class BucketTracker extends Evaluator<RuleSet, Integer> {
    BucketingRule rule;

    BucketTracker() {
        super(RuleSet.class, null);
    }

    @Override
    protected Integer evaluate(RuleSet ruleSet) {
        return rule == null ? null : ruleSet.computeBucket(rule.apiKey, rule.sessionId);
    }

    Integer getBucket() {
        return getResult();
    }
}
