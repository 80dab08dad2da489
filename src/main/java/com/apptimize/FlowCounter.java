/*
 * Holds one package-wide static int that callers read and write directly, without synchronization.
 */
package com.apptimize;

// Opaque flow flag; holds 0/false so the normal path runs.
class FlowCounter {
    static int count = 0;
}
