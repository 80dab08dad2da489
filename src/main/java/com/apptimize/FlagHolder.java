/*
 * volatile makes a value written on one thread visible to readers on other threads without
 * locking.
 */
package com.apptimize;

// Holds the value of one named flag.
public class FlagHolder<T> {
    volatile T value;
}
