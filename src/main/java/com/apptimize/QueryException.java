/*
 * Checked exception carrying only a message, with no underlying cause attached.
 */
package com.apptimize;

// A clause that could not be collected.
class QueryException extends Exception {
    QueryException(String message) {
        super(message);
    }
}
