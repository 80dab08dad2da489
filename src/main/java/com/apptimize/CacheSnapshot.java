/*
 * Immutable pair of a snapshot file's write time and text.
 */
package com.apptimize;

import java.util.Date;

// A snapshot file read back: when it was written and what it says.
class CacheSnapshot {
    private final Date timestamp;
    private final String message;

    CacheSnapshot(Date timestamp, String message) {
        this.timestamp = timestamp;
        this.message = message;
    }

    Date getTimestamp() {
        return timestamp;
    }

    String getMessage() {
        return message;
    }
}
