/*
 * A two-value choice; only FLUSH asks for the immediate write.
 */
package com.apptimize;

// How an event is handed to the pipeline: FLUSH writes the pending events to the store at once.
enum EventFlag {
    NONE, FLUSH
}
