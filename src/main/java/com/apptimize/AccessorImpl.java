/*
 * The constructor opens the database and begins a transaction, so every later call runs inside
 * that transaction until end(). Changes are kept only if markSuccessful() was called first.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

// Write transaction on the event database.
class AccessorImpl implements Accessor {
    final EventDatabase database;
    final SQLiteDatabase db;

    AccessorImpl(EventDatabase database) {
        this.database = database;
        this.db = database.openDatabase();
        db.beginTransaction();
    }

    @Override
    public void put(String key, String value) {
        // Removing before inserting keeps at most one entry per key, so a repeated put replaces
        // the old value.
        database.removeEntry(db, key);
        database.insertEntry(db, key, value);
    }

    @Override
    public void remove(String key) {
        database.removeEntry(db, key);
    }

    @Override
    public void insert(List<DebugFlags> records) {
        database.insertRecords(db, records);
    }

    @Override
    public void delete(List<JSONObject> events) {
        database.deleteRecords(db, events);
    }

    @Override
    public int count() {
        return database.getRecordCount(db);
    }

    @Override
    public void markSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void end() {
        db.endTransaction();
    }
}
