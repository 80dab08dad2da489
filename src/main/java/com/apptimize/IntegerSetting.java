/*
 * A setting with an id and weight (kept by BaseSetting) and an Integer value that may be null.
 */
package com.apptimize;

public class IntegerSetting extends BaseSetting {
    private final Integer value;

    public IntegerSetting(long id, double weight, Integer value) {
        super(id, weight);
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
