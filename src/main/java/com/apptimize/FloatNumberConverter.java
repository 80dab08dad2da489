/*
 * Converts between Number and Float: encode returns the Float unchanged as a Number, and decode
 * narrows any Number with floatValue, so a Double 2.5 becomes 2.5f.
 */
package com.apptimize;

public class FloatNumberConverter implements BidirectionalConverter<Number,Float> {

    @Override
    public Number encode(Float value) {
        return value;
    }

    @Override
    public Float decode(Number number) {
        return number.floatValue();
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Float> getTargetType() {
        return Float.class;
    }
}
