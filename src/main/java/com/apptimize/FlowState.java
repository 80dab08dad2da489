/*
 * Holds two package-wide static ints that callers read and write directly, without
 * synchronization.
 */
package com.apptimize;

// Opaque flow flag; holds 0/false so the normal path runs.
class FlowState {
    static int counter = 0;
    static int value = 0;
}
