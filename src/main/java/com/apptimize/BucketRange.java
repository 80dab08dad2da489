/*
 * Immutable bucket range; a bucket b lies in it when start <= b < end, so [0,50) holds 0 through
 * 49.
 */
package com.apptimize;

// A half-open bucket range [start, end) of an Action.
public class BucketRange {
    private final int start;
    private final int end;

    public BucketRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() { return start; }

    public int getEnd() { return end; }
}
