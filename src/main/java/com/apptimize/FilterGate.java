/*
 * Sits in front of another visitor and forwards each node only while its filters say the current
 * node may pass. The filter fields are assigned by whoever builds the pipeline and are read again
 * on every visit. When the gate is closed, the visit returns false and the next visitor never sees
 * the node.
 */
package com.apptimize;

// Passes a node on to the next visitor only when the pipeline's gate is open.
class FilterGate implements EntityVisitor {
    private final EntityVisitor next;
    TargetingEvaluator targetingFilter;
    VariantFilter variantFilter;
    BranchFilter branchFilter;

    FilterGate(EntityVisitor next) {
        this.next = next;
    }

    /**
     * A set branchFilter decides on its own. Otherwise the gate is open when targeting is absent
     * or visible, or when a variant filter accepts. Example: targeting set and not visible, with
     * no variant filter, gives false or false, so the gate is closed.
     */
    private boolean open() {
        if (branchFilter != null) {
            return branchFilter.isEnabled();
        }
        return (targetingFilter == null || targetingFilter.isVisible()) || (variantFilter != null && variantFilter.accepts());
    }

    /**
     * With no next visitor, the result is just open().
     */
    @Override public boolean visit(CommandMessage x) { return open() && (next == null || next.visit(x)); }
    @Override public boolean visit(LegacyRule x) { return open() && (next == null || next.visit(x)); }
    @Override public boolean visit(RuleSet x) { return open() && (next == null || next.visit(x)); }
    @Override public boolean visit(Action x) { return open() && (next == null || next.visit(x)); }
    @Override public boolean visit(Experiment x) { return open() && (next == null || next.visit(x)); }
    @Override public boolean visit(Flags x) { return open() && (next == null || next.visit(x)); }
    @Override public boolean visit(EntityGroup x) { return open() && (next == null || next.visit(x)); }
    @Override public boolean visit(AudienceRule x) { return open() && (next == null || next.visit(x)); }
}
