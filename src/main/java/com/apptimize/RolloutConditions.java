/*
 * Immutable pair of flags fixed at construction; the getters are package-private while the class
 * and constructor are public.
 */
package com.apptimize;

// What the start knows for the rollout: forced into it, eligible for it.
public class RolloutConditions {
    private final boolean forced;
    private final boolean eligible;

    public RolloutConditions(boolean forced, boolean eligible) {
        this.forced = forced;
        this.eligible = eligible;
    }

    boolean isForced() {
        return forced;
    }

    boolean isEligible() {
        return eligible;
    }
}
