/*
 * Mutable timestamp and count pair, with package-visible static int constants 0, 1, 2, 4 and 8.
 */
package com.apptimize;

class StateEntry {
    static int FLAG_NONE = 0;

    static int FLAG_ONE = 1;

    static int FLAG_TWO = 2;

    static int FLAG_FOUR = 4;

    static int FLAG_EIGHT = 8;

    long timestamp;

    int count;

    StateEntry(long timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }
}
