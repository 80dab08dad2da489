/*
 * Turns stored JSON text into a value of type T.
 */
package com.apptimize;

import org.json.JSONException;

// Parses a stored setting's JSON text.
interface JsonParser<T> {
    T parse(String json) throws JSONException;
}
