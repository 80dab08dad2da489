/*
 * A ComposedRule whose visit overloads for LegacyRule, EntityGroup and AudienceRule all return
 * true without inspecting their argument.
 */
package com.apptimize;

final class AcceptAllRule extends ComposedRule {

    AcceptAllRule(EntityVisitor target) {
        super(target);
    }

    @Override
    public boolean visit(LegacyRule rule) {
        return true;
    }

    @Override
    public boolean visit(EntityGroup rule) {
        return true;
    }

    @Override
    public boolean visit(AudienceRule item) {
        return true;
    }
}
