/*
 * Stateless shared accessor that reads the session from Apptimize.core on every call.
 */
package com.apptimize;

// Access to the running session (ApptimizeCore's SessionState).
class SessionRegistry {
    static final SessionRegistry shared = new SessionRegistry();

    SessionState getSession() {
        return Apptimize.core.getSession();
    }
}
