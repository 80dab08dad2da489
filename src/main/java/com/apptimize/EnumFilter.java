package com.apptimize;

// Legacy pipeline evaluator: the legacy rule currently being walked.
class EnumFilter extends Evaluator<RuleTypeA, RuleTypeA> {
    EnumFilter() {
        super(RuleTypeA.class, null);
    }

    @Override
    protected RuleTypeA evaluate(RuleTypeA rule) {
        return rule;
    }

    RuleTypeA getRule() {
        return getResult();
    }
}
