package com.apptimize;

/** Options that an app hands to {@link Apptimize#setup}. */
public class ApptimizeOptions {

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        // short level tag for log records
        public char getTag() {
            return name().charAt(0);
        }
    }
}
