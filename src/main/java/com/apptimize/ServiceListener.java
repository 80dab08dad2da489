/*
 * Two callbacks: one when the link connects and one when it drops.
 */
package com.apptimize;

// Answers to ServiceClient.requestSync: the cross-process lock was granted or denied.
interface ServiceListener {
    void onConnected();

    void onDisconnected();
}
