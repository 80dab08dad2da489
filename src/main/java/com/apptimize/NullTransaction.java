/*
 * A CacheReader that reads nothing: markSuccessful and end do nothing, lookups return null and the
 * count is zero.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class NullTransaction implements CacheReader {
    final EventDatabase eventDatabase;

    public NullTransaction(EventDatabase cache) {
        eventDatabase = cache;
    }

    @Override
    public void markSuccessful() {
    }

    @Override
    public void end() {
    }

    @Override
    public String getString(String name) {
        return null;
    }

    @Override
    public List<JSONObject> getAllObjects() {
        // A new list is returned on each call, never null, so callers can iterate or add to it
        // without a null check.
        return new ArrayList();
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public JSONObject getObject() {
        return null;
    }
}
