/*
 * Parses the upload delay and the upload URL list from an optional Properties; a null Properties
 * behaves like one with neither key set.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

// Reads upload settings from the SDK's Properties.
class PropertyReader {
    static final String UPLOAD_DELAY = "apptimize.upload.delay";
    static final String UPLOAD_URLS = "apptimize.upload.urls";

    // The upload delay override in ms, or null when not set.
    static Long readDelay(Properties properties) throws PropertyException {
        String value = properties == null ? null : properties.getProperty(UPLOAD_DELAY);
        if (value == null) {
            return null;
        }
        try {
            // Surrounding spaces are trimmed, so " 5000 " gives 5000. Text such as "5s" throws a
            // PropertyException whose message is the delay key.
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            throw new PropertyException(UPLOAD_DELAY, e);
        }
    }

    // The upload base URLs (comma separated); empty when not set.
    static List<String> readUrls(Properties properties) {
        List<String> urls = new ArrayList<String>();
        String value = properties == null ? null : properties.getProperty(UPLOAD_URLS);
        for (String url : value == null ? new String[0] : value.split(",")) {
            // Blank pieces are dropped and the rest are trimmed, so "a, ,b," gives [a, b].
            if (!url.trim().isEmpty()) {
                urls.add(url.trim());
            }
        }
        return urls;
    }
}
