package com.apptimize;

// A named string variant value.
public class StringElement extends NamedElement {
    public StringElement(String name, String value, boolean flag, SegmentRules segmentRules, Frequency frequency) {
        super(name, value, flag, segmentRules, frequency);
    }

    @Override
    public String getValue() {
        return (String) super.getValue();
    }
}
