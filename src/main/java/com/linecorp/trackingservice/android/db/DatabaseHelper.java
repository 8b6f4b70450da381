/*
 * Stores tracking entries in an SQLite table whose rows hold an autoincrement ID, a timestamp and
 * the entry's JSON text encoded as Base64. The table named "TsLog" gets its own database file. Any
 * other name opens a shared file in which TsEvent, TsTrace and TsAnonymous are created together.
 * Callers insert entries, read them back in batches of up to maxCount, delete them by ID once
 * handled, and call truncate to cap the table size. Each operation first checks isNotAvailable
 * and, if the open helper is missing, returns an empty list, -1 or 0 instead of throwing.
 */
package com.linecorp.trackingservice.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;

import com.linecorp.trackingservice.android.log.Logger;
import com.linecorp.trackingservice.android.model.Entry;
import com.linecorp.trackingservice.android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {
	public static final String TAG = "TrackingService." + DatabaseHelper.class.getSimpleName();
	public SQLiteOpenHelper dbOpenHelper;
	public final String tableName;
	/**
	 * Upper bound on rows returned by one getEntries call, and the row count at which truncate
	 * starts deleting.
	 */
	public int maxCount = 2048;
	/**
	 * Fixed number of extra rows that truncate removes on top of the overflow beyond maxCount.
	 */
	public int truncateCount = 100;
	
	public DatabaseHelper(Context context, final String tableName) {
		// A null or empty name is rejected here because the name is joined directly into every SQL
		// statement.
		if (TextUtils.isEmpty(tableName)) {
			throw new IllegalArgumentException("tableName");
		}
		
		this.tableName = tableName;
		
		// If building the open helper throws, the exception is swallowed and dbOpenHelper stays
		// null, so isNotAvailable turns every later call into a no-op.
		try {
			if (tableName.equals("TsLog")) {
				// Version 2: opening a file stored with an older version runs onUpgrade, which
				// drops the table and recreates it, discarding its rows.
				dbOpenHelper = new SQLiteOpenHelper(context, "ts_log.db", null, 2) {
					@Override
					public void onCreate(SQLiteDatabase db) {
						try {
							Log.d(TAG, "onCreate : " + tableName);
							db.execSQL(queryForCreate(tableName));
						} catch (Exception e) {
						}
					}
					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
						try {
							Log.d(TAG, "onUpgrade : " + tableName);
							db.execSQL("DROP TABLE IF EXISTS " + tableName);
							onCreate(db);
						} catch (Exception e) {
						}
					}
				};
			} else {
				// The three tables share one file, so onCreate and onUpgrade handle all of them at
				// once, whichever name this instance was given.
				dbOpenHelper = new SQLiteOpenHelper(context, "ts_main.db", null, 2) {
					@Override
					public void onCreate(SQLiteDatabase db) {
						try {
							Log.d(TAG, "onCreate : TsEvent TsTrace TsAnonymous");
							db.execSQL(queryForCreate("TsEvent"));
							db.execSQL(queryForCreate("TsTrace"));
							db.execSQL(queryForCreate("TsAnonymous"));
						} catch (Exception e) {
						}
					}
					@Override
					public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
						try {
							Log.d(TAG, "onUpgrade : TsEvent TsTrace TsAnonymous");
							db.execSQL("DROP TABLE IF EXISTS TsEvent");
							db.execSQL("DROP TABLE IF EXISTS TsTrace");
							db.execSQL("DROP TABLE IF EXISTS TsAnonymous");
							onCreate(db);
						} catch (Exception e) {
						}
					}
				};
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns the new row ID, or -1 when the helper is unavailable or an exception occurs.
	 */
	public synchronized long insertEntry(final Entry entry) {
		if (isNotAvailable()) {
			return -1;
		}
		
		try {
			final SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			final ContentValues values = new ContentValues();
			values.put("TIMESTAMP", entry.timestamp);
			// Stored Base64-encoded with NO_WRAP; getEntries decodes it with the same flag.
			values.put("JSONDATA", this.encodingWithBase64(entry.jsonString()));
			final long rowId = db.insert(this.tableName, null, values);
			return rowId;
		} catch (Exception e) {
			Log.d(TAG, "exception : " + e.getMessage());
			return -1;
		}
	}
	
	/**
	 * Reads at most maxCount rows. Rows for which Entry.create returns null are collected and
	 * deleted once reading ends, so they are not returned again.
	 */
	public List<Entry> getEntries() {
		final List<Entry> entries = new ArrayList<Entry>();
		final List<Long> ids = new ArrayList<Long>();

		if (isNotAvailable()) {
			return entries;
		}
		
		Cursor cursor = null;
		
		try {
			final String query = "SELECT * FROM "
					+ this.tableName + " LIMIT " + this.maxCount;
			cursor = dbOpenHelper.getReadableDatabase().rawQuery(query, null);
			
			if (cursor.moveToFirst()) {
				do {
					// These reads go by column position and rely on the column order from
					// queryForCreate: ID, TIMESTAMP, JSONDATA.
					final long id = cursor.getLong(0);
					final long timestamp = cursor.getLong(1);
					final String base64Json = cursor.getString(2);
					final String json = decodingWithBase64(base64Json);
					
					final Entry entry = Entry.create(timestamp, json, id);
					if (entry != null) {
						entries.add(entry);
					} else {
						// rows that can no longer be parsed are removed below
						ids.add(id);
					}
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			Log.d(TAG, "exception : " + e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			
			// Runs in finally, after the cursor is closed, so rows flagged before an exception are
			// still removed.
			if (!ids.isEmpty()) {
				deleteEntries(ids);
			}
		}
		
		Log.d(TAG, "getEntries (" + this.tableName + ") : " + entries.size());
		
		return entries;
	}
	
	/**
	 * Joins the IDs into the where clause; for ids [4, 7, 9] it becomes "ID IN (4, 7, 9)".
	 * Failures are logged and swallowed.
	 */
	public void deleteEntries(final List<Long> ids) {
		if (isNotAvailable()) {
			return;
		}
		
		try {
			final String csv = TextUtils.join(", ", ids);
			Log.d(TAG, "deleteEntries (" + this.tableName + ") : " + ids.size());
			final SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.delete(this.tableName, "ID IN (" + csv + ")", null);
		} catch (Exception e) {
			Log.d(TAG, "exception : " + e.getMessage());
		}
	}
	
	public void deleteAllEntries() {
		if (isNotAvailable()) {
			return;
		}
		
		try {
			dbOpenHelper.getWritableDatabase().delete(this.tableName, null, null);
			Log.d(TAG, "deleteAllEntries (" + this.tableName + ")");
		} catch (Exception e) {
			Log.d(TAG, "exception : " + e.getMessage());
		}
	}
	
	/**
	 * With maxCount 2048 and truncateCount 100, a table of 2050 rows gives extra 2, so 102 IDs are
	 * selected and 1948 rows remain. At exactly 2048 rows, 100 are removed. Below 2048, nothing
	 * happens.
	 */
	public void truncate() {
		if (isNotAvailable()) {
			return;
		}
		
		int total = count();
		int extra = total - maxCount;
		
		if (total < maxCount) {
			return;
		}
		
		try {
			extra = Math.max(0, extra);
			int truncateCount = this.truncateCount + extra;

			// removes the oldest rows beyond the limit plus a fixed margin
			String query = "ID IN (SELECT ID FROM " + this.tableName + " LIMIT " + truncateCount + " )";
			SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
			db.delete(this.tableName, query, null);
			Log.d(TAG, "truncate (" + this.tableName + ") : " + truncateCount);

            Logger.debug("Truncate", "truncate count " + truncateCount, Log.getLocation(new Throwable()));
		} catch (Exception e) {
			Log.d(TAG, "exception : " + e.getMessage());
		}
	}
	
	/**
	 * Returns the row count cast to int, or 0 when the helper is unavailable or the query fails,
	 * so truncate treats both cases as an empty table.
	 */
	public int count() {
		if (isNotAvailable()) {
			return 0;
		}
		
		try {
			final long numEntries = DatabaseUtils.queryNumEntries(dbOpenHelper.getReadableDatabase(), this.tableName);
			return (int) numEntries;
		} catch (Exception e) {
			Log.d(TAG, "exception : " + e.getMessage());
			return 0;
		}
	}
	
	/**
	 * Takes effect on the next getEntries or truncate call; the value is not checked.
	 */
	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}
	
	public void setTruncateCount(int truncateCount) {
		this.truncateCount = truncateCount;
	}
	
	public final boolean isNotAvailable() {
		return (dbOpenHelper == null);
	}
	
	/**
	 * NO_WRAP keeps the encoded text on a single line, with no newline characters.
	 */
	public final String encodingWithBase64(final String source) {
		return android.util.Base64.encodeToString(source.getBytes(), android.util.Base64.NO_WRAP);
	}
	
	public final String decodingWithBase64(final String encoded) {
		return new String(android.util.Base64.decode(encoded, android.util.Base64.NO_WRAP));
	}
	
	/**
	 * IF NOT EXISTS makes the statement harmless when the table is already present.
	 */
	public final String queryForCreate(final String tableName) {
		final StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE IF NOT EXISTS ").append(tableName).append("(");
		sb.append("ID INTEGER PRIMARY KEY AUTOINCREMENT,");
		sb.append("TIMESTAMP LONG NOT NULL,");
		sb.append("JSONDATA TEXT NOT NULL");
		sb.append(")");
		return sb.toString();
	}
}
