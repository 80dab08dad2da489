/*
 * A named element whose value is a Double or null; the constructor accepts only Double, so the
 * cast in getValue holds.
 */
package com.apptimize;

// A named numeric variant value.
public class NumericElement extends NamedElement {
    public NumericElement(String name, Double value, boolean flag, SegmentRules segmentRules, HideCriteria hideCriteria) {
        super(name, value, flag, segmentRules, hideCriteria);
    }

    @Override
    public Double getValue() {
        return (Double) super.getValue();
    }
}
