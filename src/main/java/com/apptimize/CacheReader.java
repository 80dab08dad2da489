/*
 * Query operations within one store transaction.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A read transaction on the store; end() closes it.
interface CacheReader {
    void markSuccessful();

    void end();

    String getString(String name);

    List<JSONObject> getAllObjects();

    int getCount();

    JSONObject getObject();
}
