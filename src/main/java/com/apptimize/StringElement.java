/*
 * Passes everything to NamedElement and narrows getValue to String; the cast throws
 * ClassCastException if the stored value is not a String.
 */
package com.apptimize;

// A named string variant value.
public class StringElement extends NamedElement {
    public StringElement(String name, String value, boolean flag, SegmentRules segmentRules, HideCriteria hideCriteria) {
        super(name, value, flag, segmentRules, hideCriteria);
    }

    @Override
    public String getValue() {
        return (String) super.getValue();
    }
}
