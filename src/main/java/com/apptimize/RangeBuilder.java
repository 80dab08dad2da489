/*
 * Fluent builder base for a minimum, a maximum and a source string, which `TimeRangeEventFactory`
 * reads through the package-private getters.
 */
package com.apptimize;

public abstract class RangeBuilder<T extends RangeBuilder<T>> extends BaseBuilder<T, TimeRangeEventFactory> {
    /**
     * Defaults to 0, as `maxValue` does.
     */
    private long minValue;
    private long maxValue;
    private String source;

    public RangeBuilder(EventType config) {
        super(config);
    }

    public T setMinValue(long minValue) {
        this.minValue = minValue;
        return self();
    }

    /**
     * No check ties this to `minValue`, so a maximum below the minimum is stored as given.
     */
    public T setMaxValue(long maxValue) {
        this.maxValue = maxValue;
        return self();
    }

    public T setSource(String source) {
        this.source = source;
        return self();
    }

    long getMinValue() { return minValue; }
    long getMaxValue() { return maxValue; }
    String getSource() { return source; }

    @Override
    public TimeRangeEventFactory build() {
        // Hands over the builder itself, with unset fields left at 0 or null.
        return new TimeRangeEventFactory(this);
    }
}
