/*
 * Parses JSON text as a long: "42" gives 42, while "4.2" throws NumberFormatException.
 */
package com.apptimize;

final class LongParser implements JsonParser<Long> {
    @Override
    public Long parse(String json) {
        return Long.parseLong(json);
    }
}
