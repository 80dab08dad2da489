package com.apptimize;

// A named numeric variant value.
public class NumericElement extends NamedElement {
    public NumericElement(String name, Double value, boolean flag, SegmentRules segmentRules, Frequency frequency) {
        super(name, value, flag, segmentRules, frequency);
    }

    @Override
    public Double getValue() {
        return (Double) super.getValue();
    }
}
