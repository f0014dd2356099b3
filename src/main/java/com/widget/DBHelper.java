/*
 * Single shared SQLiteOpenHelper for the app database "Fun_DB" at version 1; when the database is
 * first created it builds the DBPrefer and DBArrayKV tables. The static getReader and getWriteer
 * give other classes a database handle, or null when the database is not open. The synchronized
 * instance methods wrap insert, delete and update by the ID column.
 */
package com.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static DBHelper databaseHelper;
	public static final int DATABASE_VERSION = 1;

	public static DBHelper getInstance() {
		if (databaseHelper == null) {
			// Built lazily from LibApp.APP_CONTEXT, so that context must be set before the first
			// database access.
			databaseHelper = new DBHelper(LibApp.APP_CONTEXT);
		}
		return databaseHelper;
	}

	@Override
	public synchronized void close() {
		super.close();
		// Clearing the instance makes the next getInstance build a new helper instead of returning
		// a closed one.
		databaseHelper = null;
	}

	private DBHelper(Context context) {
		super(context, "Fun_DB", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Logger.w("app Database  first create...");
		DBPrefer.onCreateConigTable(db);
		DBArrayKV.onCreateConigTable(db);
	}

	/**
	 * Empty, so raising DATABASE_VERSION would apply no schema change to existing databases.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.w("downgrade version from " + oldVersion + " to " + newVersion);
	}

	/**
	 * Runs one statement and prints any exception instead of passing it on.
	 */
	private void catchExeSQL(SQLiteDatabase dbb, String sql) {
		try {
			dbb.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized int insert(String tableName, ContentValues value) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null || (!db.isOpen())) {
			return -1;
		}
		// db.insert returns SQLite's rowid, so the ID column is read back by that rowid. objId
		// stays -1 if the insert failed or no row matches.
		long rowId = db.insert(tableName, null, value);
		int objId = -1;
		if (rowId != -1) {
			Cursor c = db.rawQuery("select ID from " + tableName
					+ " where rowID = " + rowId, null);
			if (c.moveToNext()) {
				objId = c.getInt(0);
			}
			c.close();
		}
		return objId;
	}

	public synchronized boolean delete(String tableName, long id) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null || (!db.isOpen())) {
			return false;
		}
		// Returns true whenever the database is open, whether or not a row with that ID existed.
		db.delete(tableName, "ID=?", new String[] { String.valueOf(id) });
		return true;
	}

	public synchronized boolean delete(String tableName) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null || (!db.isOpen())) {
			return false;
		}
		db.delete(tableName, null, null);
		return true;
	}

	public synchronized boolean update(String tableName, int id,
			ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		if (db == null || (!db.isOpen())) {
			return false;
		}
		// True only if at least one row changed.
		return db.update(tableName, values, "ID=" + id, null) > 0;
	}

	public static SQLiteDatabase getReader() {
		SQLiteDatabase db = DBHelper.getInstance().getReadableDatabase();
		if (db != null && (!db.isOpen())) {
			return null;
		}
		return db;
	}

	public static SQLiteDatabase getWriteer() {
		SQLiteDatabase db = DBHelper.getInstance().getWritableDatabase();
		if (db != null && (!db.isOpen())) {
			return null;
		}
		return db;
	}
}
