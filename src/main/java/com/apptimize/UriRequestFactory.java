/*
 * Creates network requests as `UrlRequest` objects from a URI, a method and header pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

class UriRequestFactory implements NetworkRequestFactory {
    /**
     * Stored at construction but not used by `createRequest`.
     */
    final RequestClient owner;

    UriRequestFactory(RequestClient owner) {
        this.owner = owner;
    }

    @Override
    public NetworkRequest createRequest(URI uri, RequestMethod method, List<Pair<String, String>> headers) {
        // A new request is built on every call from the given arguments.
        return new UrlRequest(uri, method, headers);
    }
}
