/*
 * Unchecked exception for config commands that can't be parsed.
 */
package com.apptimize;

// A config command that cannot be parsed (unknown node or element).
public class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }
}
