/*
 * A setting that holds a Boolean, which may be null, alongside its id and weight.
 */
package com.apptimize;

public class BooleanSetting extends BaseSetting {
    private final Boolean value;

    public BooleanSetting(long id, double weight, Boolean value) {
        super(id, weight);
        this.value = value;
    }

    public Boolean getValue() {
        return value;
    }
}
