/*
 * Base class that routes every typed visit to the one abstract visit(Entity) and returns its
 * answer unchanged, so subclasses treat all node kinds alike.
 */
package com.apptimize;

// Visitor that handles every node in one boolean visit(Entity).
public abstract class Visitor implements EntityVisitor {
    public abstract boolean visit(Entity entity);

    /**
     * The Entity cast selects the abstract overload; without it the call would resolve to this
     * same method and recurse without end.
     */
    @Override public boolean visit(CommandMessage x) { return visit((Entity) x); }
    @Override public boolean visit(LegacyRule x) { return visit((Entity) x); }
    @Override public boolean visit(RuleSet x) { return visit((Entity) x); }
    @Override public boolean visit(Action x) { return visit((Entity) x); }
    @Override public boolean visit(Experiment x) { return visit((Entity) x); }
    @Override public boolean visit(Flags x) { return visit((Entity) x); }
    @Override public boolean visit(EntityGroup x) { return visit((Entity) x); }
    @Override public boolean visit(AudienceRule x) { return visit((Entity) x); }
}
