/*
 * A NamedElement that holds a Boolean, with getValue narrowed to Boolean so callers don't need to
 * cast.
 */
package com.apptimize;

// A named boolean variant value.
public class BooleanElement extends NamedElement {
    public BooleanElement(String name, Boolean value, boolean flag, SegmentRules segmentRules, HideCriteria hideCriteria) {
        super(name, value, flag, segmentRules, hideCriteria);
    }

    @Override
    public Boolean getValue() {
        return (Boolean) super.getValue();
    }
}
