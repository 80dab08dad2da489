/*
 * Holds a target URI, a method and headers. open() builds an HttpURLConnection with the method
 * name, fixed timeouts and each header. It does not connect, so the first call that needs the
 * response, such as getResponseCode, sends the request.
 */
package com.apptimize;

import android.util.Pair;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;

// An HTTP request to a URI with a method and headers.
class UrlRequest implements NetworkRequest {
    final URI uri;
    final RequestMethod method;
    final List<Pair<String, String>> headers;

    UrlRequest(URI uri, RequestMethod method, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.method = method;
        this.headers = headers;
    }

    @Override
    public HttpURLConnection open() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
        connection.setRequestMethod(method.name());
        // Both timeouts are 15000 milliseconds.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // Null headers mean none. A repeated header name keeps its last value, because
        // setRequestProperty replaces the earlier one.
        if (headers != null) {
            for (Pair<String, String> header : headers) {
                connection.setRequestProperty(header.first, header.second);
            }
        }
        return connection;
    }
}
