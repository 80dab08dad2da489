/*
 * Adapts EntityVisitor so that every typed visit feeds into one abstract visit(Entity) and returns
 * true, which keeps the walk going. If EntityVisitor gains a visit method, it needs a matching
 * forwarding override here, or every subclass has to implement it.
 */
package com.apptimize;

// Visitor that handles every node in one void visit(Entity) and always continues.
public abstract class BaseRule implements EntityVisitor {
    public abstract void visit(Entity entity);

    @Override public boolean visit(CommandMessage x) { visit((Entity) x); return true; }
    @Override public boolean visit(LegacyRule x) { visit((Entity) x); return true; }
    @Override public boolean visit(RuleSet x) { visit((Entity) x); return true; }
    @Override public boolean visit(Action x) { visit((Entity) x); return true; }
    @Override public boolean visit(Experiment x) { visit((Entity) x); return true; }
    @Override public boolean visit(Flags x) { visit((Entity) x); return true; }
    @Override public boolean visit(EntityGroup x) { visit((Entity) x); return true; }
    @Override public boolean visit(AudienceRule x) { visit((Entity) x); return true; }
}
