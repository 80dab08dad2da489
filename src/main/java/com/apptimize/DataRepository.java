/*
 * Session state that the sync controller reads and updates: identity, attribute maps and
 * listeners, changed through reload and applyCommand. getVariables asks the given source unless an
 * implementation overrides it.
 */
package com.apptimize;

import java.util.Map;

// The session state as the sync controller uses it (SessionState).
interface DataRepository {
    void addListener(SessionStateListener listener);

    void reload();

    void applyCommand(CommandMessage command);

    String getUserId();

    String getAliasId();

    Map<String, Object> getUserAttributes();

    Map<String, Object> getSessionData();

    Map<String, Object> getDeviceData();

    default Map<String, ApptimizeVar<Object>> getVariables(VariableSource source) {
        return source.getVariables();
    }
}
