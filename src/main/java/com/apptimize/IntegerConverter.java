/*
 * Converts between an `Integer` and a `ColorBackground` whose only meaningful part is the color
 * value.
 */
package com.apptimize;

public class IntegerConverter implements BidirectionalConverter<Integer, ColorBackground> {
    @Override
    public ColorBackground decode(Integer t) {
        // The first constructor argument is always null here; only the integer becomes the
        // background's color.
        return new ColorBackground(null, t);
    }

    @Override
    public Integer encode(ColorBackground u) {
        // Returns only the color, so anything else held by the background is lost on the round
        // trip.
        return u.getColor();
    }

    @Override
    public Class<Integer> getSourceType() {
        return Integer.class;
    }

    @Override
    public Class<ColorBackground> getTargetType() {
        return ColorBackground.class;
    }
}
