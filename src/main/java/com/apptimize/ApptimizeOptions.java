/*
 * Collects the setup choices an app passes to Apptimize.setup: a Properties bag keyed by names
 * such as the server URL and upload URLs, a device name, and flags for device pairing and
 * developer mode. setProperties returns the options so calls can be chained, and the
 * package-private getters are how the SDK reads the values back.
 */
package com.apptimize;

import java.util.Properties;

/** Options that an app hands to {@link Apptimize#setup}. */
public class ApptimizeOptions {

    /** The server setting read by the start: {@link #SERVER_URL} (dashboard and config) and {@link #UPLOAD_URLS}. */
    public static final String SERVER_URL = "apptimize.server.url";
    public static final String UPLOAD_URLS = PropertyReader.UPLOAD_URLS;

    /**
     * Starts as an empty bag; setProperties replaces it outright, null included, so getProperties
     * can return null after such a call.
     */
    private Properties properties = new Properties();
    private String deviceName;

    public ApptimizeOptions setProperties(Properties properties) {
        this.properties = properties;
        return this;
    }

    Properties getProperties() {
        return properties;
    }

    String getDeviceName() {
        return deviceName;
    }

    /**
     * Pairing is on by default, and developer mode stays enabled unless it is disabled here.
     */
    private boolean devicePairingEnabled = true;
    private boolean developerModeDisabled;

    public boolean isDevicePairingEnabled() { return devicePairingEnabled; }

    public void setDevicePairingEnabled(boolean enabled) { devicePairingEnabled = enabled; }

    public boolean isDeveloperModeDisabled() { return developerModeDisabled; }

    public void setDeveloperModeDisabled(boolean disabled) { developerModeDisabled = disabled; }

    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR;

        // short level tag for log records
        public char getTag() {
            // The first letter of the constant's name, so the five levels give the distinct tags
            // V, D, I, W and E.
            return name().charAt(0);
        }
    }
}
