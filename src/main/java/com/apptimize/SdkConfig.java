/*
 * Holds one address string, set once through the public constructor.
 */
package com.apptimize;

// Server settings read by the start: the dashboard's base address (null: no dashboard).
public class SdkConfig {
    final String serverUrl;

    public SdkConfig(String serverUrl) {
        this.serverUrl = serverUrl;
    }
}
