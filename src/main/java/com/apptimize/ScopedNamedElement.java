package com.apptimize;

// A named boolean variant value.
public class ScopedNamedElement extends NamedElement {
    public ScopedNamedElement(String name, Boolean value, boolean flag, SegmentRules segmentRules, Frequency frequency) {
        super(name, value, flag, segmentRules, frequency);
    }

    @Override
    public Boolean getValue() {
        return (Boolean) super.getValue();
    }
}
