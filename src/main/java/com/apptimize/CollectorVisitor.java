/*
 * Feeds clause keys to a QueryCollector and turns the result of its add into the walk's stop
 * signal.
 */
package com.apptimize;

// Visits the keys of a clause for a QueryCollector; true stops the walk (no value for the key).
class CollectorVisitor {
    final QueryCollector collector;

    CollectorVisitor(QueryCollector collector) {
        this.collector = collector;
    }

    boolean visit(String key) {
        // If add returns false, visit returns true and the walk stops.
        return !collector.add(key);
    }
}
