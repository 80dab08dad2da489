/*
 * A value source typed as Number that also records the concrete number type, such as Long.class.
 */
package com.apptimize;

// A numeric value source; its number type is what the JSON side holds.
class NumberSource extends ValueSource<Number> {
    private final Class<? extends Number> numberType;

    NumberSource(Class<? extends Number> numberType) {
        super(Number.class);
        this.numberType = numberType;
    }

    Class<? extends Number> getNumberType() {
        return numberType;
    }
}
