/*
 * Converts between a view's Integer and a Number of the type the JSON side expects.
 */
package com.apptimize;

// Number (JSON side, of the given type) <-> Integer (view side).
class NumberConverter implements BidirectionalConverter<Number, Integer> {
    private final Class<? extends Number> numberType;

    NumberConverter(Class<? extends Number> numberType) {
        this.numberType = numberType;
    }

    @Override
    public Number encode(Integer value) {
        if (value == null) return null;
        // Long, Double and Float are widened, so 7 becomes 7L for Long; any other type gets the
        // Integer unchanged.
        if (numberType == Long.class) return value.longValue();
        if (numberType == Double.class) return value.doubleValue();
        if (numberType == Float.class) return value.floatValue();
        return value;
    }

    @Override
    public Integer decode(Number number) {
        // intValue truncates: 2.9 gives 2, and a Long beyond int range wraps.
        return number == null ? null : number.intValue();
    }

    @Override
    public Class<Number> getSourceType() {
        return Number.class;
    }

    @Override
    public Class<Integer> getTargetType() {
        return Integer.class;
    }
}
