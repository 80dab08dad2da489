/*
 * Sends this device's pairing data to the dashboard and records the answer in the DevicePairing.
 * run builds the request from the pairing's fields and posts it, then stores the returned "paired"
 * flag. On success it marks the device paired in memory and through markPaired. The listener is
 * notified at the end in every case, including when no server is set or the request fails.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

// Asks the dashboard (POST <server>/pair) whether this device's pairing code was claimed.
class PairingTask implements Runnable {
    final DevicePairing pairing;

    PairingTask(DevicePairing pairing) {
        this.pairing = pairing;
    }

    @Override
    public void run() {
        // Without a configured server no request is made, but the listener is still notified
        // below.
        String server = pairing.config == null ? null : pairing.config.serverUrl;
        if (server != null) {
            try {
                JSONObject request = new JSONObject();
                request.put("appKey", pairing.appKey);
                request.put("appSecret", pairing.appSecret);
                request.put("clientId", pairing.clientId);
                // The pairing code as it stands when the request is built.
                request.put("code", pairing.token.get());
                boolean paired = post(server + "/pair", request).optBoolean("paired", false);
                // Stored whether true or false, so a false answer clears an earlier true.
                pairing.pairingRequested.set(paired);
                if (paired) {
                    pairing.devicePaired.set(true);
                    DevicePairing.markPaired(pairing.context);
                }
            } catch (IOException | JSONException e) {
                ApptimizeLogger.warningLocalThrowable(DevicePairing.tag, "pair", e);
            }
        }
        pairing.notifyListener();
    }

    private static JSONObject post(String address, JSONObject body) throws IOException, JSONException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Any status other than 200 throws, with the address and the code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(address + " " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
                // The \A delimiter makes the whole stream one token; an empty reply becomes {}, so
                // "paired" reads as false.
                String text = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
                return new JSONObject(text.isEmpty() ? "{}" : text);
            }
        } finally {
            connection.disconnect();
        }
    }
}
