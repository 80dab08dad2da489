/*
 * Visitor-style entry point through which a clause reports its keys to a collector.
 */
package com.apptimize;

// A clause that names keys; true from accept means the walk stopped at a key with no value.
interface QueryClause {
    boolean accept(CollectorVisitor visitor);
}
