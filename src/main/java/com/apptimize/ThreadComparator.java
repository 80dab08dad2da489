/*
 * Compares threads first by numeric id, then by name, so no two distinct keys in a sorted map
 * compare as equal.
 */
package com.apptimize;

import java.util.Comparator;

// Total order of threads by id, then name (keys a TreeMap, so ties must not drop threads).
class ThreadComparator implements Comparator<Thread> {
    @Override
    public int compare(Thread a, Thread b) {
        int c = Long.compare(a.getId(), b.getId());
        // String.valueOf turns a null name into "null" instead of throwing. Example: two threads
        // with id 5 are ordered by name.
        return c != 0 ? c : String.valueOf(a.getName()).compareTo(String.valueOf(b.getName()));
    }
}
