/*
 * The three states a lifecycle can be in.
 */
package com.apptimize;

enum LifecycleState {
    IDLE, PENDING, ACTIVE
}
