/*
 * Restores a stored config tree from JSON by always delegating to CommandMessage.fromJson.
 * Subclasses supply the JSON form and the version number.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Root of a config tree as stored in a Session; the server config is a CommandMessage.
public abstract class ConfigNode {
    public static ConfigNode fromJson(JSONObject json, AppConfig config) throws JSONException {
        return CommandMessage.fromJson(json, config);
    }

    public abstract JSONObject toJson() throws JSONException;

    public abstract int getVersion();
}
