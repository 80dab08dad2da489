/*
 * Connection states that Manager moves between; only IDLE stops its steps.
 */
package com.apptimize;

// Transport states: stopped, waiting to connect, connected, connection lost (reconnects).
enum ManagerState {
    IDLE, PENDING, ACTIVE, SUSPENDED
}
