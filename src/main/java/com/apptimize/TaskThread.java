/*
 * A Thread subclass that only passes a runnable and a name on to Thread.
 */
package com.apptimize;

class TaskThread extends Thread {
    TaskThread(Runnable runnable, String name) {
        super(runnable, name);
    }
}
