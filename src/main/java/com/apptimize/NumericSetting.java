package com.apptimize;

public class NumericSetting extends BaseSetting {
    private final Double numericValue;

    public NumericSetting(long variantId, double experimentId, Double numericValue) {
        super(variantId, experimentId);
        this.numericValue = numericValue;
    }

    public Double getValue() {
        return numericValue;
    }
}
