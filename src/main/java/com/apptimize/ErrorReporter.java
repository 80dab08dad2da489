/*
 * Each report is kept in a CircularBuffer created with 50 and is logged remotely at once.
 * Throwables go to the throwable logger; other details are appended to the code name. drain hands
 * back what was recorded.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

// Records error reports (code, details, time) for upload and sends each to the remote log.
class ErrorReporter {
    static final String TAG = ErrorReporter.class.getSimpleName();
    /**
     * A random UUID per reporter instance, fixed for its lifetime.
     */
    private final String id = UUID.randomUUID().toString();
    private final CircularBuffer<Report> reports = new CircularBuffer<Report>(50);

    static final class Report {
        final ErrorCodes code;
        final Object details;
        /**
         * Set when the Report is built, which is the moment report() is called.
         */
        final long timeMillis = System.currentTimeMillis();

        Report(ErrorCodes code, Object details) {
            this.code = code;
            this.details = details;
        }
    }

    String getId() {
        return id;
    }

    void report(ErrorCodes code) {
        report(code, null);
    }

    // details: a payload map (ProviderCallParams, MismatchDetails, IssuerMap...) or a Throwable
    void report(ErrorCodes code, Object details) {
        reports.add(new Report(code, details));
        if (details instanceof Throwable) {
            ApptimizeLogger.errorRemoteThrowable(TAG, code.name(), (Throwable) details);
        } else {
            // No separator is added: code X with details {a=1} logs "X{a=1}", and null details log
            // only the name.
            ApptimizeLogger.errorRemote(TAG, details == null ? code.name() : code.name() + details);
        }
    }

    // Reports recorded since the last drain, oldest first.
    List<Report> drain() {
        // Copied into a new ArrayList, so the caller may change the returned list.
        return new ArrayList<Report>(reports.drain());
    }
}
