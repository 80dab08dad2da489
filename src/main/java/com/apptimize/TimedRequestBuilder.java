/*
 * Fluent builder base that holds a time value and a `TimingRecord` source and passes itself to
 * `TimedRequest`.
 */
package com.apptimize;

public abstract class TimedRequestBuilder<T extends TimedRequestBuilder<T>> extends BaseBuilder<T, TimedRequest> {
    /**
     * Defaults to 0 when `setTime` is never called.
     */
    private long time;
    private TimingRecord source;

    public TimedRequestBuilder(EventType config) {
        super(config);
    }

    public T setTime(long time) {
        this.time = time;
        return self();
    }

    public T setSource(TimingRecord source) {
        this.source = source;
        return self();
    }

    long getTime() { return time; }
    TimingRecord getSource() { return source; }

    @Override
    public TimedRequest build() {
        // `TimedRequest` reads `time` and `source` back through the package-private getters.
        return new TimedRequest(this);
    }
}
