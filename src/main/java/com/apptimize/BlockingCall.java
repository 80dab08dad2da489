/*
 * Work that returns a value to a caller who waits for it.
 */
package com.apptimize;

// A call whose result the caller waits for; the body usually does runSync on the SDK thread.
abstract class BlockingCall<T> {
    public abstract T call();
}
