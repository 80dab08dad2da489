/*
 * The constructor opens the event database and begins a transaction, so every read runs inside
 * that one transaction. The caller must call end exactly once to release it, calling
 * markSuccessful first if wanted. The read methods delegate to EventDatabase with this connection.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

// Read transaction on the open event database.
class ReadTransaction implements CacheReader {
    final EventDatabase database;
    final SQLiteDatabase db;

    ReadTransaction(EventDatabase database) {
        this.database = database;
        this.db = database.openDatabase();
        db.beginTransaction();
    }

    @Override
    public void markSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void end() {
        db.endTransaction();
    }

    @Override
    public String getString(String name) {
        return database.readValue(db, name);
    }

    @Override
    public List<JSONObject> getAllObjects() {
        return database.readRecords(db);
    }

    @Override
    public int getCount() {
        return database.getRecordCount(db);
    }

    @Override
    public JSONObject getObject() {
        return database.readConfig(db);
    }
}
