/*
 * Shared helpers: null-safe equality, the clock, random ids, and the current user id held in one
 * volatile field.
 */
package com.apptimize;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class ObjectUtils {
    // the current user id; set by the SDK start and by setCustomerUserId
    static volatile String userId;

    static boolean equal(Object a, Object b) {
        // Two nulls are equal, and null never equals a non-null value.
        return a == null ? b == null : a.equals(b);
    }

    // Makes the reference point at value and returns it.
    static <T> T swap(AtomicReference<T> ref, T value) {
        ref.set(value);
        return value;
    }

    static long remainingNanos(long deadlineNanos, long nowNanos) {
        // Negative once the deadline has passed: deadline 100 and now 130 give -30.
        return deadlineNanos - nowNanos;
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    // A fresh unique id (one per upload request).
    static String identifier() {
        return UUID.randomUUID().toString();
    }

    static String getUserId() {
        return userId;
    }

    static String describe(Throwable t) {
        return String.valueOf(t);
    }
}
