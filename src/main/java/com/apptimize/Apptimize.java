package com.apptimize;

import android.content.Context;

/**
 * The SDK's public entry point: {@link #setup(Context, String, ApptimizeOptions)} creates its parts and sets them
 * going; the static fields are the running parts that the rest of the package reads.
 */
public final class Apptimize {

    public static final String TAG = "";

    /** Opaque flags; they hold 0 so that the normal path runs. */
    static int flowFlag = 0;
    static int debugLevel = 0;
    static int controlFlag = 0;

    /** The running SDK; one object in its several roles. */
    static ApptimizeCore core;
    static ApptimizeCore client;
    static ApptimizeCore scheduler;
    static ApptimizeCore runtime;
    static ApptimizeCore listener;

    static volatile boolean offline;

    private Apptimize() {
    }

    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }
}
