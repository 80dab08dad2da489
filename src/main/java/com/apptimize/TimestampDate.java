/*
 * A Date built from a boxed millisecond count; a null Long throws NullPointerException on
 * unboxing.
 */
package com.apptimize;

import java.util.Date;

class TimestampDate extends Date {
    TimestampDate(Long millis) {
        super(millis);
    }
}
