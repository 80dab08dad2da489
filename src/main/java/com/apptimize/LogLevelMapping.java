/*
 * Maps each LogLevel ordinal to a fixed number, from 1 for VERBOSE to 5 for ERROR. A switch can
 * then use these numbers as case labels whatever order the enum declares its constants in.
 */
package com.apptimize;

class LogLevelMapping
{
    /* ordinal lookup table used to switch on a LogLevel */
    static final int[] ordinalMap = new int[ApptimizeOptions.LogLevel.values().length];

    static {
        // Each entry has its own try. A constant missing at runtime then throws NoSuchFieldError
        // for its entry only, leaving that slot 0 while the other entries are still filled.
        try {
            ordinalMap[ApptimizeOptions.LogLevel.VERBOSE.ordinal()] = 1;
        } catch (NoSuchFieldError _ex) { }
        try {
            ordinalMap[ApptimizeOptions.LogLevel.DEBUG.ordinal()] = 2;
        } catch (NoSuchFieldError _ex) { }
        try {
            ordinalMap[ApptimizeOptions.LogLevel.INFO.ordinal()] = 3;
        } catch (NoSuchFieldError _ex) { }
        try {
            ordinalMap[ApptimizeOptions.LogLevel.WARNING.ordinal()] = 4;
        } catch (NoSuchFieldError _ex) { }
        try {
            ordinalMap[ApptimizeOptions.LogLevel.ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError _ex) { }
    }
}
