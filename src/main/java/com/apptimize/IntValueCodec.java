/*
 * Specializes NumberConverter for Integer.
 */
package com.apptimize;

// Integer numbers <-> int view values.
class IntValueCodec extends NumberConverter {
    IntValueCodec() {
        // Passing Integer.class gives the converter the target numeric type.
        super(Integer.class);
    }
}
