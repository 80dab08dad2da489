/*
 * Stores serialized flag records and key/value entries in SQLite, taking all SQL text, table and
 * column names and log messages from a static table decoded when the class loads. Setup of the
 * database is deferred: while the file is not known to be ready, openReader schedules a background
 * task and hands back a NullTransaction instead of a ReadTransaction. openDatabase runs onCreate
 * once per instance and then sets the created flag that isDatabaseReady checks first. The record
 * and entry helpers all take the SQLiteDatabase from their caller and close any cursor they open.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class EventDatabase extends SQLiteOpenHelper implements CacheStore {
	final static String TAG = EventDatabase.class.getSimpleName();

	private Context context;
	private final ThreadPoolExecutor executor;

	/**
	 * Set once by scheduleCreate through compareAndSet, so the background task is submitted at
	 * most once per instance; created is set only by openDatabase after onCreate has run.
	 */
	private AtomicBoolean initStarted = new AtomicBoolean(false);
	private AtomicBoolean created = new AtomicBoolean(false);

	private final String databaseName;

	/**
	 * Guarded by the synchronized getInstance, so each environment gets one object; the context
	 * and executor passed in later calls for that environment are ignored.
	 */
	private static Map<Environment, ValueSupplier> instances = new HashMap<Environment, ValueSupplier>();

	public synchronized static ValueSupplier getInstance(Context context, Environment environment,
			ThreadPoolExecutor executor) {
		if (!instances.containsKey(environment)) {
			instances.put(environment, new ThreadedStorage(context, environment, executor));
		}

		return instances.get(environment);
	}

	public EventDatabase(Context context, Environment environment, ThreadPoolExecutor executor) {
		// Schema version 6: opening an existing file with a lower stored version makes the helper
		// call onUpgrade.
		super(context, getDatabaseName(environment), null, 6);
		this.databaseName = getDatabaseName(environment);
		this.context = context;
		this.executor = executor;
	}

	// A hidden (empty) name opens the database in memory.
	private static String getDatabaseName(Environment environment) {
		// Because an empty name becomes null, isDatabaseReady can only report true for such a
		// database after created is set.
		final String name = environment == Environment.TEST ? strings[4] : strings[3];
		return name.isEmpty() ? null : name;
	}

	@Override
	public void initialize() {
		// getWritableDatabase may already run onCreate or onUpgrade through the helper; onCreate
		// is then run again after the two statements.
		SQLiteDatabase db = getWritableDatabase();

		ApptimizeLogger.warning(TAG, strings[1] + databaseName);

		db.execSQL(strings[0]);
		db.execSQL(strings[2]);

		onCreate(db);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (!strings[17].isEmpty()) db.execSQL(strings[17]); // a hidden (empty) statement is skipped
		if (!strings[18].isEmpty()) db.execSQL(strings[18]);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// These five statements run for every upgrade, and a sixth runs only for older files. For
		// example, oldVersion 4 runs six statements and oldVersion 5 runs five, then onCreate
		// rebuilds.
		db.execSQL(strings[37]);
		db.execSQL(strings[33]);
		db.execSQL(strings[36]);
		db.execSQL(strings[34]);
		db.execSQL(strings[38]);

		if (oldVersion < 5) {
			db.execSQL(strings[35]);
		}

		onCreate(db);
	}

	private void insertRecord(SQLiteDatabase db, DebugFlags flag) throws JSONException {
		if (flag == null) {
			throw new NullPointerException();
		}

		ContentValues values = new ContentValues();
		values.put(strings[5], flag.timestamp);
		values.put(strings[8], flag.toJson().toString());

		// A failed insert returns -1 and is only logged, not thrown; a null flag throws
		// NullPointerException, which insertRecords does not catch.
		long rowId = db.insert(strings[6], null, values);
		if (rowId == -1) {
			ApptimizeLogger.errorRemote(TAG, strings[7]);
		}
	}

	void insertRecords(SQLiteDatabase db, List<DebugFlags> flags) {
		if (flags == null) {
			ApptimizeLogger.warning(TAG, strings[20]);
			return;
		}

		if (flags.isEmpty()) {
			ApptimizeLogger.warning(TAG, strings[22]);
			return;
		}

		// Each flag is inserted on its own, so a JSONException for one is logged and the rest are
		// still inserted.
		for (DebugFlags flag : flags) {
			try {
				insertRecord(db, flag);
			} catch (JSONException e) {
				ApptimizeLogger.errorRemoteThrowable(TAG, strings[21], e);
			}
		}
	}

	List<JSONObject> readRecords(SQLiteDatabase db) {
		List<JSONObject> records = new ArrayList<JSONObject>();

		Cursor cursor = null;
		try {
			String selectSQL = strings[25];
			cursor = db.rawQuery(selectSQL, new String[] {});
			// On an empty result moveToFirst leaves isAfterLast true, so the loop never runs. A
			// row that fails to parse is logged and skipped, and any other error stops reading and
			// returns the rows gathered so far.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				try {
					records.add(new JSONObject(cursor.getString(0)));
				} catch (JSONException e) {
					ApptimizeLogger.errorRemoteThrowable(TAG, strings[24], e);
				}
				cursor.moveToNext();
			}
		} catch (Exception ex) {
			ApptimizeLogger.errorRemoteThrowable(TAG, strings[23],ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return records;
	}

	final int getRecordCount(SQLiteDatabase db) {
		int count = 0;
		Cursor cursor = null;
		try {
			String countQuery = strings[11];
			cursor = db.rawQuery(countQuery, new String[] {});
			cursor.moveToFirst();
			// The count comes from the first column of the first row; an empty result or an error
			// leaves it at 0.
			if (!cursor.isAfterLast()) {
				count = cursor.getInt(0);
			}
		} catch (Exception ex) {
			ApptimizeLogger.errorRemoteThrowable(TAG, strings[12],ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return count;
	}

	final JSONObject readConfig(SQLiteDatabase db) {
		JSONObject config = null;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(strings[16], new String[] {});
			// Only the first row is used, with column 0 as the stored checksum and column 1 as the
			// JSON text. A mismatch is logged but the parsed object is still returned; a parse
			// failure returns null.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				JSONObject parsed = new JSONObject(cursor.getString(1));
				if (DebugFlags.checksum(parsed) != cursor.getLong(0)) {
					ApptimizeLogger.errorRemote(TAG, strings[14]);
				}
				config = parsed;
			}
		} catch (JSONException e){
			ApptimizeLogger.errorRemoteThrowable(TAG, strings[13], e);
		} catch (Exception ex) {
			ApptimizeLogger.errorRemoteThrowable(TAG, strings[15],ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return config;
	}

	void deleteRecords(SQLiteDatabase db, List<JSONObject> records) {
		StringBuilder checksums = new StringBuilder();
		// Builds a separated list of record checksums, leaving out any record whose checksum
		// throws. Checksums 11 and 42 give "11", the separator, then "42".
		for (int i = 0; i != records.size(); ++i) {
			try {
				long checksum = DebugFlags.checksum(records.get(i));
				if (checksums.length() != 0) {
					checksums.append(strings[29]);
				}
				checksums.append(checksum);
			} catch (JSONException e) {
				ApptimizeLogger.errorRemoteThrowable(TAG, strings[30], e);
			}
		}

		// The clause is built by concatenation rather than bound arguments. An empty table name
		// skips the delete and counts as 0; if 3 records were passed but 2 rows were deleted, the
		// difference is logged at info level.
		int count = strings[31].isEmpty() ? 0 : db.delete(strings[31], strings[28] + checksums.toString() + "", new String[]{});
		if (count != records.size()) {
			ApptimizeLogger.info(TAG, strings[32] + records.size() +
					strings[27] + count);
		}
	}

	void insertEntry(SQLiteDatabase db, String key, String value) {
		if (key == null) {
			throw new NullPointerException();
		}
		if (value == null) {
			throw new NullPointerException();
		}

		ContentValues values = new ContentValues();
		// Both null checks come first, so a null key or value throws before anything is written; a
		// failed insert is only logged.
		values.put("", key);
		values.put("", value);

		long rowId = db.insert(strings[40], null, values);
		if (rowId == -1) {
			ApptimizeLogger.errorRemote(TAG, strings[39]);
		}
	}

	void removeEntry(SQLiteDatabase db, String key) {
		if (key == null) {
			throw new NullPointerException();
		}

		Object[] bindArgs = {key};
		// The key is passed as a bind argument; an empty statement is skipped.
		if (!strings[26].isEmpty()) db.execSQL(strings[26], bindArgs);
	}

	String readValue(SQLiteDatabase db, String key) {
		String value = null;

		Cursor cursor = null;
		try {
			String[] selectionArgs = new String[1];
			selectionArgs[0] = key;
			// Gives the first column of the first row, or null when no row matches or the query
			// fails.
			cursor = db.rawQuery(strings[10], selectionArgs);
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				value = cursor.getString(0);
			}
		} catch (Exception ex) {
			ApptimizeLogger
					.errorRemoteThrowable(TAG, strings[9] + key, ex);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return value;
	}

	/**
	 * @return true if it's safe to access database at the moment.
	 */
	synchronized private boolean isDatabaseReady() {
		// The checks run in order: once created is set, it returns true; while setup is pending,
		// false; otherwise, true only if a named file exists on disk.
		if (created.get()) {
			return true;
		}

		if (initStarted.get()) {
			return false;
		}

		return databaseName != null && context.getDatabasePath(databaseName).exists();
	}

	@Override
	public synchronized CacheReader openReader() {
		if (!isDatabaseReady()) {
			scheduleCreate();
			return new NullTransaction(this);
		}

		return new ReadTransaction(this);
	}

	@Override
	public Accessor openWriter() {
		return new AccessorImpl(this);
	}

	private void scheduleCreate() {
		// compareAndSet lets only the first caller submit the task, even when openReader calls
		// overlap.
		if (!created.get() && initStarted.compareAndSet(false, true)) {
			ApptimizeLogger.infoLocal(TAG, strings[19] + databaseName);
			executor.submit(new ScheduleTask(this));
		}
	}

	final SQLiteDatabase openDatabase() {
		SQLiteDatabase database = getWritableDatabase();
		// created is set only after onCreate, so a failure inside onCreate leaves it false.
		if (!created.get()) {
			onCreate(database);
			created.set(true);
		}
		return database;
	}

	private static final String[] strings;

	// Strings are stored XOR-encoded with a repeating five-value key.
	static {
		String[] encoded = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		strings = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				int key;
				// The key repeats every five characters. For example, character index 7 gives 7 %
				// 5 = 2, so key 112.
				switch (j % 5) {
					case 0:
						key = 72;
						break;
					case 1:
						key = 79;
						break;
					case 2:
						key = 112;
						break;
					case 3:
						key = 78;
						break;
					default:
						key = 84;
						break;
				}
				chars[j] = (char) (chars[j] ^ key);
			}
			// Each decoded string keeps the index of its encoded entry, which is what the
			// strings[n] lookups above rely on.
			strings[i] = new String(chars).intern();
		}
	}

}
