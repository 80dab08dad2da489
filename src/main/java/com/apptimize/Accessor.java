/*
 * Contract for one batched write on the event store: key-value puts and removes, record inserts
 * and deletes, and a count, followed by a commit or a rollback.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A write transaction on the store: changes are kept only after markSuccessful(), then end().
interface Accessor {
    void put(String key, String value);

    void remove(String key);

    void insert(List<DebugFlags> records);

    // removes the given (uploaded) events
    void delete(List<JSONObject> events);

    int count();

    void markSuccessful();

    void end();
}
