/*
 * An event record with a count, a set of ids and a list of timing tags, all taken from the
 * builder.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

// Event record built by IndexedSetBuilder.
class IndexedSetRequest extends JsonRequest {
    private final int count;
    private final Set<Long> ids;
    private final List<TimingRecord> tags;

    protected IndexedSetRequest(IndexedSetBuilder<?> b) {
        super(b);
        count = b.getCount();
        ids = b.getIds();
        tags = b.getTags();
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // With a null id set, put receives null, which in org.json removes the key, so ids is left
        // out and not written as null.
        json.put("count", count).put("ids", ids == null ? null : new JSONArray(ids));
        // When tags is null, the tags key is left out. An empty list writes an empty array.
        if (tags != null) {
            JSONArray array = new JSONArray();
            for (TimingRecord tag : tags) {
                array.put(tag.toJson());
            }
            json.put("tags", array);
        }
    }
}
