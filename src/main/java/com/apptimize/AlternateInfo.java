package com.apptimize;

// A half-open bucket range [start, end) of an Action.
public class AlternateInfo {
    private final int start;
    private final int end;

    public AlternateInfo(int start, int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() { return start; }

    public int getEnd() { return end; }
}
