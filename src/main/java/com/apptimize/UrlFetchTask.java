/*
 * Runs one GET for the target URL and turns the outcome into a call on a UrlResponseHandler that
 * is given this task, and through it the target's URL and callback. A 304 goes to onResponse and
 * any other non-200 status goes to onError. An empty 200 body goes to onComplete, and a body that
 * parses goes to onSetResponse with the set.
 */
package com.apptimize;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

// Fetches a URL whose body is a JSON array of strings and reports the set to the target's callback.
class UrlFetchTask extends AsyncTask {
    interface Callback {
        void onUrlUpdated(String url, Set<String> set);

        void onUrlNotUpdated(String url);
    }

    // The URL to fetch and who hears the result.
    static class Target {
        final String url;
        final Callback callback;

        Target(String url, Callback callback) {
            this.url = url;
            this.callback = callback;
        }
    }

    final Target target;
    final NetworkRequestFactory requests;

    UrlFetchTask(Target target, NetworkRequestFactory requests) {
        this.target = target;
        this.requests = requests;
    }

    @Override
    public void run() {
        RequestCallback<Set<String>> callback = new UrlResponseHandler(this);
        try {
            // URI.create throws on a malformed URL; that, like any network or parse failure, ends
            // in onError through the catch below.
            HttpURLConnection connection = requests.createRequest(URI.create(target.url), RequestMethod.GET, Collections.emptyList()).open();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // On a 304 no body is read; only the connection is passed on.
                callback.onResponse(connection);
            } else if (code != HttpURLConnection.HTTP_OK) {
                callback.onError();
            } else {
                StringBuilder body = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    // readLine drops line breaks, so the lines are joined directly, which JSON
                    // does not mind between tokens.
                    for (String line; (line = in.readLine()) != null; ) {
                        body.append(line);
                    }
                }
                // An empty 200 body completes without building a set, so onSetResponse is not
                // called.
                if (body.length() == 0) {
                    callback.onComplete();
                    return;
                }
                JSONArray array = new JSONArray(body.toString());
                // A set collapses duplicates: ["a","b","a"] gives {a, b}.
                Set<String> set = new HashSet<String>();
                for (int i = 0; i < array.length(); i++) {
                    set.add(array.getString(i));
                }
                callback.onSetResponse(set, connection);
            }
        } catch (Exception e) {
            // This also catches anything thrown by the handler calls above, which then leads to
            // onError as well.
            callback.onError();
        }
    }
}
