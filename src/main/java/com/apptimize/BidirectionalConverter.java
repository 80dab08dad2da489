/*
 * Declares a two-way conversion between types S and T in which either direction may throw
 * JSONException.
 */
package com.apptimize;

import org.json.JSONException;

public interface BidirectionalConverter<S, T> {

    S encode(T source) throws JSONException;

    T decode(S source) throws JSONException;

    Class<S> getSourceType();

    Class<? extends T> getTargetType();
}
