/*
 * Decides, node by node during a walk, whether config entities are live by combining the bucket
 * from BucketTracker, targeting from TargetingEvaluator, variant acceptance from VariantFilter and
 * experiment resolution from TreeResolver. Each action records the children it didn't choose in an
 * identity set, which later evaluations consult. A null targeting filter or resolver counts as
 * passing, and a null variant filter never overrides a rejection.
 */
package com.apptimize;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

// Gate of the main pipeline: a node is enabled when it lies in the chosen branch of every action above it
// (by the bucket of its rule set) and is targeted, or belongs to an already tracked experiment. Targeted: not hidden,
// the segment rules (all-list) of the node and of every node above it pass, and the resolver keeps its experiment.
// The result per node: TRUE in the branch and targeted so far, null in the branch but rejected by segment rules or
// the resolver, FALSE outside the branch.
class BranchFilter extends Evaluator<Entity, Boolean> implements FeatureFlags {
    BucketTracker bucketTracker;
    TargetingEvaluator targetingFilter;
    VariantFilter variantFilter;
    TreeResolver resolver;
    private final Set<Entity> excluded = Collections.newSetFromMap(new IdentityHashMap<Entity, Boolean>());

    BranchFilter() {
        super(Entity.class, Boolean.TRUE);
    }

    @Override
    protected Boolean evaluate(Entity entity) {
        final Boolean above = getResult();
        final boolean inBranch = !Boolean.FALSE.equals(above) && !excluded.contains(entity);
        if (inBranch && entity instanceof Action) {
            final Action action = (Action) entity;
            final Integer bucket = bucketTracker == null ? null : bucketTracker.getBucket();
            boolean chosen = false;
            // Example: bucket 37 with the ranges [0,50) and [50,100) matches the first range,
            // because start <= 37 < end. A null bucket never matches, so the default elements are
            // chosen.
            for (BucketRange info : action.getRanges().getAll()) {
                if (bucket != null && info.getStart() <= bucket && info.getEnd() > bucket) {
                    chosen = true;
                    break;
                }
            }
            // All children are excluded first and only the chosen side is let back in, so a child
            // that is in neither list stays excluded and evaluates to FALSE.
            excluded.addAll(action.getChildren());
            excluded.removeAll(chosen ? action.getElements() : action.getDefaultElements());
        }
        if (!inBranch) {
            return false;
        }
        // A null above, meaning a rejection higher up, leaves every descendant untargeted; after
        // that, only an accepting variant filter can still give TRUE.
        final boolean targeted = above != null && (targetingFilter == null || targetingFilter.isAllowed())
                && (resolver == null || !(entity instanceof Experiment) || resolver.keeps((Experiment) entity));
        return targeted || (variantFilter != null && variantFilter.accepts()) ? Boolean.TRUE : null;
    }

    @Override
    public boolean isEnabled() {
        return Boolean.TRUE.equals(getResult())
                && ((targetingFilter == null || targetingFilter.isVisible()) || (variantFilter != null && variantFilter.accepts()));
    }
}
