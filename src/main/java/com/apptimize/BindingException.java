/*
 * Unchecked exception for view properties that can't be read or written.
 */
package com.apptimize;

// Raised when a view property cannot be read or written.
public class BindingException extends RuntimeException {
    public BindingException(String message) { super(message); }
}
