/*
 * Fluent builder base for a server time and a first and last sequence number, which
 * `ResponseEventFactory` reads through the getters.
 */
package com.apptimize;

public abstract class TimingBuilder<T extends TimingBuilder<T>> extends BaseBuilder<T, ResponseEventFactory> {
    private long serverTime;
    /**
     * Together with `lastSequence`, bounds a range of sequence numbers; no ordering between the
     * two is enforced.
     */
    private long firstSequence;
    private long lastSequence;

    public TimingBuilder(EventType config) {
        super(config);
    }

    public T setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return self();
    }

    public T setFirstSequence(long firstSequence) {
        this.firstSequence = firstSequence;
        return self();
    }

    public T setLastSequence(long lastSequence) {
        this.lastSequence = lastSequence;
        return self();
    }

    long getServerTime() { return serverTime; }
    long getFirstSequence() { return firstSequence; }
    long getLastSequence() { return lastSequence; }

    @Override
    public ResponseEventFactory build() {
        // Each field left unset arrives as 0.
        return new ResponseEventFactory(this);
    }
}
