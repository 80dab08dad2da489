/*
 * A sorted set seeded with the error reporter's id and the current session id.
 */
package com.apptimize;

import java.util.TreeSet;

class IdSet extends TreeSet {
    final ErrorReporter reporter;

    IdSet(ErrorReporter reporter) {
        super();
        this.reporter = reporter;
        // Both ids must be mutually comparable under the `TreeSet` natural ordering, and equal ids
        // collapse into a single element.
        add(reporter.getId());
        add(SessionRegistry.shared.getSession().getSessionId());
    }
}
