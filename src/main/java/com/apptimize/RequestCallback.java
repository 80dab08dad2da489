/*
 * Each outcome has its own method; a new value and its connection arrive together through
 * onSetResponse.
 */
package com.apptimize;

import java.net.HttpURLConnection;

// Outcome of a fetch: a new value, an unchanged answer, an error, or an empty end.
interface RequestCallback<T> {
    void onSetResponse(T value, HttpURLConnection connection);

    void onResponse(HttpURLConnection connection);

    void onError();

    void onComplete();
}
