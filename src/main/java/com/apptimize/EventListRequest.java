/*
 * Builds the JSON body of an event-list request from a builder's id set and timing records. A
 * caller gets a builder from newRequest, fills it, and the builder produces an EventListRequest,
 * whose constructor copies ids and records out of it. populateJson then writes the ids as one
 * array and, when at least one record has both times set, the records as a second array. The
 * second array's key is decoded once when the class is initialised.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class EventListRequest extends JsonRequest {
    private final Set<Long> eventIds;
    private final List<TimingRecord> timingRecords;

    /**
     * The builder is tagged with EVENT_LIST_REQUEST; that tag and the builder's own logic decide
     * what gets built.
     */
    public static IdSetBuilder<?> newRequest() {
        return new IdSetRequestBuilder(EventType.EVENT_LIST_REQUEST);
    }

    protected EventListRequest(IdSetBuilder<?> builder) {
        super(builder);
        // Copying into a HashSet collapses duplicate ids, so ids 3, 3, 7 are sent as two entries;
        // the wrapper keeps the set read-only for the life of the request.
        eventIds = Collections.unmodifiableSet(new HashSet<Long>(IdSetBuilder.getIds(builder)));
        // A private copy, so later changes to the builder's tag list do not reach a request that
        // has already been built.
        timingRecords = new ArrayList<TimingRecord>(IdSetBuilder.getTags(builder));
    }

    @Override
    protected void populateJson(JSONObject json) throws JSONException {
        // Set iteration order is not fixed, so the ids may appear in the array in any order.
        JSONArray jsonEventIdArray = new JSONArray(eventIds);
        json.put("", jsonEventIdArray);

        JSONArray jsonArray = new JSONArray();
        // For records (start 10, end 20) and (start -1, end 30), only the first is serialised.
        for (TimingRecord record : timingRecords) {
            // records with an unset (-1) time are left out
            if (record.getEnd() != -1L && record.getStart() != -1L) {
                jsonArray.put(record.toJson());
            }
        }
        // With no complete records the key is left out entirely rather than written as an empty
        // array.
        if (jsonArray.length() > 0) {
            json.put(arrayKey, jsonArray);
        }
    }

    /**
     * Decoded once at class load, so populateJson does no decoding per request.
     */
    private static final String arrayKey = decode("");

    // Reverses the XOR masking applied to the string constant
    private static String decode(String encoded) {
        // The mask depends only on the character's position modulo 5, so the result always has the
        // same length as the input.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 5) {
                case 0:
                    mask = 1;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 122;
                    break;
                case 3:
                    mask = 95;
                    break;
                default:
                    mask = 83;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }
}
