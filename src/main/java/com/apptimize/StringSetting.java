/*
 * A BaseSetting with an id and a weight, plus one fixed string value.
 */
package com.apptimize;

public class StringSetting extends BaseSetting {
    private final String value;

    public StringSetting(long id, double weight, String value) {
        super(id, weight);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
