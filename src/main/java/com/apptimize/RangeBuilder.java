package com.apptimize;

public abstract class RangeBuilder<T extends RangeBuilder<T>> extends BaseBuilder<T, TimeRangeEventFactory> {
    private long minValue;
    private long maxValue;

    public RangeBuilder(Config config) {
        super(config);
    }

    public T setMinValue(long minValue) {
        this.minValue = minValue;
        return self();
    }

    public T setMaxValue(long maxValue) {
        this.maxValue = maxValue;
        return self();
    }

    @Override
    public TimeRangeEventFactory build() {
        return new TimeRangeEventFactory(this);
    }
}
