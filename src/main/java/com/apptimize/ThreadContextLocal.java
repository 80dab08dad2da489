/*
 * Gives each thread its own ThreadContext, created on that thread's first get call.
 */
package com.apptimize;

class ThreadContextLocal extends ThreadLocal<ThreadContext> {
    final ContextProvider owner;

    ThreadContextLocal(ContextProvider owner) {
        this.owner = owner;
    }

    @Override
    public ThreadContext initialValue() {
        return new ThreadContext();
    }
}
