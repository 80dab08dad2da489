/*
 * An event record carrying a list of value maps.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.List;

// Event record built by ListBuilder.
class ListRequest extends JsonRequest {
    private final List<ValueMap> items;

    protected ListRequest(ListBuilder<?> b) {
        super(b);
        items = b.getItems();
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // When items is null, the items key is left out, and an empty list writes an empty array.
        if (items != null) {
            json.put("items", ValueMap.toJsonArray(items));
        }
    }
}
