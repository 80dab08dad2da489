/*
 * Combines two visitors into one for every node type, so pairs can nest to chain more than two.
 */
package com.apptimize;

// Shows each node to the first visitor, then to the second when the first lets it through.
class VisitorPair implements EntityVisitor {
    /**
     * Order matters, because first decides what second gets to see.
     */
    private final EntityVisitor first;
    private final EntityVisitor second;

    VisitorPair(EntityVisitor first, EntityVisitor second) {
        this.first = first;
        this.second = second;
    }

    /**
     * && short-circuits: when first returns false for a node, second is never called and the
     * result is false; a true result needs both to accept.
     */
    @Override public boolean visit(CommandMessage x) { return first.visit(x) && second.visit(x); }
    @Override public boolean visit(LegacyRule x) { return first.visit(x) && second.visit(x); }
    @Override public boolean visit(RuleSet x) { return first.visit(x) && second.visit(x); }
    @Override public boolean visit(Action x) { return first.visit(x) && second.visit(x); }
    @Override public boolean visit(Experiment x) { return first.visit(x) && second.visit(x); }
    @Override public boolean visit(Flags x) { return first.visit(x) && second.visit(x); }
    @Override public boolean visit(EntityGroup x) { return first.visit(x) && second.visit(x); }
    @Override public boolean visit(AudienceRule x) { return first.visit(x) && second.visit(x); }
}
