/*
 * Builds a JSON object from the node's pending values, keyed by binding name; a value that
 * JSONObject rejects is logged and left out.
 */
package com.apptimize;

import android.view.View;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// The values the SDK holds for a node's view, by property name.
class ViewJson extends JSONObject {
    ViewJson(ViewBinding node, View view) {
        for (Map.Entry<ViewPropertyBinding<?, ?, ?>, Object> entry : node.pendingValues.entrySet()) {
            try {
                // JSONObject.NULL keeps the key, whereas put with a plain null would remove it.
                put(entry.getKey().getName(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
            } catch (JSONException e) {
                ApptimizeLogger.debug(ViewBinding.logTag, entry.getKey().getName() + ':' + e);
            }
        }
    }
}
