/*
 * Base type for a code-block test that the app subclasses.
 */
package com.apptimize;

// A code-block test the app defines; baseline() is its original code.
public abstract class ApptimizeTest {
    public abstract void baseline();
}
