/*
 * Computes retry delays: the first call after reset uses the larger of base and the caller's
 * delay, each later call doubles the delay, and every result is capped at max.
 */
package com.apptimize;

// Exponential retry delay: doubles from base up to max; reset() starts over.
public class Backoff {
    private long base = 1000, max = 60000, current;

    public void reset() { current = 0; }

    public void configure(long base, long max) { this.base = base; this.max = max; }

    public long nextDelay(long delay) {
        // With the defaults, nextDelay(500) gives 1000, then 2000, 4000 up to 32000, and then
        // 60000 from then on. The argument only counts on the first call after reset.
        current = current == 0 ? Math.max(base, delay) : Math.min(max, current * 2);
        return current = Math.min(max, current);
    }
}
