/*
 * A BaseSetting with an id and a weight that also carries a boxed number, which may be null.
 */
package com.apptimize;

public class NumericSetting extends BaseSetting {
    private final Double numericValue;

    public NumericSetting(long id, double weight, Double numericValue) {
        super(id, weight);
        this.numericValue = numericValue;
    }

    public Double getValue() {
        return numericValue;
    }
}
