/*
 * Each state carries an integer code from -1 for UNSET up to 4 for LIMITED, one less than its
 * declaration position, and a fraction that is 0.0 for every state.
 */
package com.apptimize;

// Rollout states; the fraction is the share of users bucketed into the state.
enum RolloutState {
    UNSET(-1, 0.0),
    DEFAULT(0, 0.0),
    ACTIVE(1, 0.0),
    INACTIVE(2, 0.0),
    ENABLED(3, 0.0),
    LIMITED(4, 0.0);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    int getValue() {
        return value;
    }

    double getFraction() {
        return fraction;
    }
}
