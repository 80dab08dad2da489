/*
 * Wraps a Class token as the type of a property value, exposes it to binding code, and prints it
 * by its simple name.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// The value kind of a view property (its Java class) and its JSON form.
public class ValueSource<S> {
    // A property value of a kind no binding can take.
    public static final ValueSource<Object> UNSUPPORTED = new ValueSource<Object>(Object.class);

    /**
     * Fixed at construction; S ties this class to the values toJson accepts.
     */
    private final Class<S> valueClass;

    public ValueSource(Class<S> valueClass) {
        this.valueClass = valueClass;
    }

    public Class<S> getValueClass() {
        return valueClass;
    }

    // JSON keys of a property entry, its name and its value: hidden, as ViewBinding reads them.
    static final String NAME_KEY = "", VALUE_KEY = "";

    public JSONObject toJson(String name, S value) throws JSONException {
        return new JSONObject().put(NAME_KEY, name).put(VALUE_KEY, value);
    }

    @Override
    public String toString() {
        // For example, ValueSource(Integer.class) prints Integer, and UNSUPPORTED prints Object.
        return valueClass.getSimpleName();
    }
}
