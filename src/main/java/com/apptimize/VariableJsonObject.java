/*
 * The object is itself the JSON: the constructor fills in the name and nested type from
 * VarAccessor, the given type and the default, and keeps the controller and variable alongside.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// One declared variable as the dashboard receives it: name, type, nested type, default.
class VariableJsonObject extends JSONObject {
    final SyncController syncController;
    final ApptimizeVar variable;

    VariableJsonObject(SyncController syncController, ApptimizeVar variable, String type, Object defaultValue) throws JSONException {
        this.syncController = syncController;
        this.variable = variable;
        put("name", VarAccessor.getName(variable));
        put("type", type);
        putOpt("nestedType", VarAccessor.getNestedType(variable));
        // wrap turns a null default into JSONObject.NULL, so putOpt still writes the key.
        putOpt("defaultValue", JSONObject.wrap(defaultValue));
    }
}
