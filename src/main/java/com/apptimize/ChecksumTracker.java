/*
 * getChecksum gives the value to compare across processes.
 */
package com.apptimize;

// State whose checksum is compared across processes; refresh() reloads it first.
interface ChecksumTracker {
    void refresh();

    long getChecksum();
}
