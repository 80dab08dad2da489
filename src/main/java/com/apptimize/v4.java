package com.apptimize;

import org.json.JSONObject;

// A change that sets one property of a view: the property name and its value. Its source is the value kind
// the view bindings take (string or integer); other kinds are UNSUPPORTED.
public class v4 extends ChangeEvent {
    // JSON key: value.
    private static final String VALUE_KEY = "value";

    private final Object value;

    public v4(JSONObject json) {
        super(json);
        this.value = json.opt(VALUE_KEY);
    }

    public ValueSource<?> getSource() {
        if (value instanceof String) {
            return ClassName.SEARCH_VIEW;
        }
        return value instanceof Integer ? AttributeType.INTEGER : ValueSource.UNSUPPORTED;
    }
}
