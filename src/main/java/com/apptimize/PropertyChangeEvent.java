/*
 * Parses one view property change from JSON and classifies its value for the view bindings. A
 * missing path becomes an empty list and a missing property becomes null. The value is kept as
 * whatever object the JSON held, including null.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A change that sets one property of a view: the view's path (its node identities, root first), the property name
// and its value. Its source is the value kind the view bindings take (string or integer); other kinds are UNSUPPORTED.
public class PropertyChangeEvent extends ChangeEvent {
    // JSON keys: value, path, property.
    private static final String VALUE_KEY = "value", PATH_KEY = "path", PROPERTY_KEY = "property";

    private final Object value;
    private final List<ValueMap> path;
    private final String property;

    public PropertyChangeEvent(JSONObject json) throws JSONException {
        super(json);
        this.value = json.opt(VALUE_KEY);
        final JSONArray path = json.optJSONArray(PATH_KEY);
        this.path = path == null ? Collections.<ValueMap>emptyList() : ValueMap.fromJsonArray(path);
        this.property = json.optString(PROPERTY_KEY, null);
    }

    public Object getValue() {
        return value;
    }

    public List<ValueMap> getPath() {
        return path;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Only the runtime type of value decides. A String maps to the search-view text source and an
     * Integer such as 12 maps to the integer attribute. Null, a Boolean or any other type maps to
     * UNSUPPORTED.
     */
    public ValueSource<?> getSource() {
        if (value instanceof String) {
            return TextValueSources.SEARCH_VIEW;
        }
        return value instanceof Integer ? AttributeType.INTEGER : ValueSource.UNSUPPORTED;
    }
}
