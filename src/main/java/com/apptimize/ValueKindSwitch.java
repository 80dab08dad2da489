/*
 * Filled once when the class loads, mapping each constant to its ordinal plus one; for example,
 * UPDATE (ordinal 4) maps to 5.
 */
package com.apptimize;

// Switch map for ValueKind: the case number of each constant, by ordinal.
final class ValueKindSwitch {
    static final int[] ordinals = new int[ValueKind.values().length];

    static {
        for (ValueKind kind : ValueKind.values()) {
            ordinals[kind.ordinal()] = kind.ordinal() + 1;
        }
    }
}
