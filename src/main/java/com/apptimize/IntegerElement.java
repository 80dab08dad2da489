/*
 * A NamedElement whose value is typed as Integer.
 */
package com.apptimize;

// A named integer variant value.
public class IntegerElement extends NamedElement {
    public IntegerElement(String name, Integer value, boolean flag, SegmentRules segmentRules, HideCriteria hideCriteria) {
        super(name, value, flag, segmentRules, hideCriteria);
    }

    @Override
    public Integer getValue() {
        // Narrows the return type. The constructor only ever passes an Integer up.
        return (Integer) super.getValue();
    }
}
