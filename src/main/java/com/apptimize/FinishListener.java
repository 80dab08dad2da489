/*
 * A callback with no arguments that is invoked when some piece of work finishes.
 */
package com.apptimize;

interface FinishListener {
    void onFinish();
}
