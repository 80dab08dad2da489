/*
 * Turns three state enums into booleans; any value other than the single matching constant counts
 * as false.
 */
package com.apptimize;

// Targeting result of one node: visible, any-list matched (active), all-list matched (allowed).
public class TargetingResult {
    public final boolean visible;
    public final boolean active;
    public final boolean allowed;

    public TargetingResult(VisibilityState visibility, AlternateState alternate, BaseState base) {
        this.visible = visibility == VisibilityState.VISIBLE;
        this.active = alternate == AlternateState.MATCHED;
        this.allowed = base == BaseState.MATCHED;
    }

    public static TargetingResult initial() {
        // The start state is visible, not active and allowed.
        return new TargetingResult(VisibilityState.VISIBLE, AlternateState.UNMATCHED, BaseState.MATCHED);
    }
}
