/*
 * Turns a URI, an HTTP method and optional header pairs into a NetworkRequest; Manager passes null
 * headers.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

// Makes the device's network requests (UriRequestFactory).
interface NetworkRequestFactory {
    NetworkRequest createRequest(URI uri, RequestMethod method, List<Pair<String, String>> headers);
}
