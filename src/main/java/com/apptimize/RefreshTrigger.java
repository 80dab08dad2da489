/*
 * The single reason defined for a refresh: an activity resumed.
 */
package com.apptimize;

enum RefreshTrigger {
    ACTIVITY_RESUMED
}
