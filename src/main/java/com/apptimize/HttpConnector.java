/*
 * Sends a single blocking JSON POST and reports the outcome through the return value and the
 * backoff.
 */
package com.apptimize;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Posts a JSON body to a URL; returns the answered connection, or null on failure / non-2xx.
public class HttpConnector {
    public static int loopFlag;

    public HttpURLConnection send(String url, String body, Backoff backoff) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            // Connect and read each time out after 15000 ms, and a timeout ends up in the catch
            // below, so the method returns null.
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] data = body.getBytes(StandardCharsets.UTF_8);
            // try-with-resources closes the request stream before the response is read.
            try (OutputStream out = c.getOutputStream()) { out.write(data); }
            int code = c.getResponseCode();
            // Only a 2xx status resets the backoff and hands back the still-open connection, which
            // the caller must read and disconnect. Example: 204 is returned, 404 is disconnected
            // and gives null.
            if (code >= 200 && code < 300) { backoff.reset(); return c; }
            c.disconnect();
        } catch (Exception e) {
        }
        return null;
    }
}
