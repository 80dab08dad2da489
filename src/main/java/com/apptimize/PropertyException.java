/*
 * Checked exception carrying the offending setting's message plus the underlying parse failure.
 */
package com.apptimize;

// A setting in the SDK's Properties has an unusable value.
class PropertyException extends Exception {
    PropertyException(String message, Throwable cause) {
        super(message, cause);
    }
}
