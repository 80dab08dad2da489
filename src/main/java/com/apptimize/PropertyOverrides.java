/*
 * Reads two device-pairing flags from an optional Properties, trimming each value before parsing.
 */
package com.apptimize;

import java.util.Properties;

// Developer overrides of device pairing from the start's Properties.
class PropertyOverrides {
    static final String PAIRING_ENABLED = "devicePairingEnabled";
    static final String PAIRING_FORCED = "devicePairingForced";

    // null when the setting is absent
    static Boolean devicePairingEnabled(Properties props) {
        String value = props == null ? null : props.getProperty(PAIRING_ENABLED);
        // Any text other than true, ignoring case, gives FALSE rather than null; only a missing
        // key gives null.
        return value == null ? null : Boolean.valueOf(value.trim());
    }

    static boolean pairingForced(Properties props) {
        // A null Properties or a missing key reads as false.
        return props != null && Boolean.parseBoolean(props.getProperty(PAIRING_FORCED, "false").trim());
    }
}
