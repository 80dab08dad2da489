/*
 * An empty context with no fields; instances differ only by identity.
 */
package com.apptimize;

// Per-thread context held by ThreadContextLocal.
class ThreadContext {
    ThreadContext() {
    }
}
