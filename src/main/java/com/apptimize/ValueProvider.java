/*
 * Single-method lookup from a string key to any stored object.
 */
package com.apptimize;

// Answers the value stored under a key, or null.
interface ValueProvider {
    Object getValue(String key);
}
