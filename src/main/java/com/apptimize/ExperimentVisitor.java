/*
 * Turns the general entity visitor into one with two override points: visiting an Experiment calls
 * visitExperiment and visiting a Flags element calls visitElement, while every other node type
 * returns true. Subclasses such as KeyCollector and LegacyCollector override only the hook they
 * need. Both hooks return true by default, so a subclass that calls super keeps the walk going.
 */
package com.apptimize;

// Visitor with hooks for experiments and elements; every other node just continues.
public abstract class ExperimentVisitor implements EntityVisitor {
    public boolean visitExperiment(Experiment experiment) { return true; }

    public boolean visitElement(Flags element) { return true; }

    @Override public boolean visit(CommandMessage x) { return true; }
    @Override public boolean visit(LegacyRule x) { return true; }
    @Override public boolean visit(RuleSet x) { return true; }
    @Override public boolean visit(Action x) { return true; }
    @Override public boolean visit(Experiment x) { return visitExperiment(x); }
    @Override public boolean visit(Flags x) { return visitElement(x); }
    @Override public boolean visit(EntityGroup x) { return true; }
    @Override public boolean visit(AudienceRule x) { return true; }
}
