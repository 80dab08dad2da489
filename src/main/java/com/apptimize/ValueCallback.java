/*
 * Receives a value of any type along with an int generation number.
 */
package com.apptimize;

public interface ValueCallback {
    void accept(Object value, int generation);
}
