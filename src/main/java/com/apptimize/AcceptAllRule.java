package com.apptimize;

final class AcceptAllRule extends ComposedRule {

    AcceptAllRule(EntityVisitor target) {
        super(target);
    }

    @Override
    public boolean visit(RuleTypeA rule) {
        return true;
    }

    @Override
    public boolean visit(RuleTypeB rule) {
        return true;
    }

    @Override
    public boolean visit(AudienceRule item) {
        return true;
    }
}
