/*
 * Immutable result of a thread dump, split into two groups, each held as a string with its count.
 */
package com.apptimize;

class ThreadDumpReport {
    final String interestingThreads;
    final int interestingCount;
    final String otherThreads;
    final int otherCount;

    ThreadDumpReport(String interestingThreads, int interestingCount, String otherThreads, int otherCount) {
        this.interestingThreads = interestingThreads;
        this.interestingCount = interestingCount;
        this.otherThreads = otherThreads;
        this.otherCount = otherCount;
    }
}
