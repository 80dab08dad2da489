package com.apptimize;

// A named integer variant value.
public class IntegerElement extends NamedElement {
    public IntegerElement(String name, Integer value, boolean flag, SegmentRules segmentRules, Frequency frequency) {
        super(name, value, flag, segmentRules, frequency);
    }

    @Override
    public Integer getValue() {
        return (Integer) super.getValue();
    }
}
