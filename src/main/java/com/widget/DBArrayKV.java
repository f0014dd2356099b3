/*
 * Stores text values under small integer keys in one SQLite table and reads them back as an array
 * indexed by key. updateKV tries an update first and inserts when no row changed, so it either
 * sets or adds a value. getKV fills a fixed 20-slot array and leaves null wherever no row exists.
 */
package com.widget;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

public class DBArrayKV {

	public static final String TABLE = "ArrayKVTab";

	/**
	 * 容量上限
	 */
	public static final int CAPACITY = 20;
	/**
	 * Called from DBHelper.onCreate. ID is an INTEGER PRIMARY KEY, so each key holds at most one
	 * row.
	 */
	public static void onCreateConigTable(SQLiteDatabase db) {
		StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		builder.append(TABLE).append(" (ID INTEGER PRIMARY KEY ,");
		builder.append("Val TEXT").append(")");
		db.execSQL(builder.toString());
	}

	public void insertKV(int key, String val) {
		SQLiteDatabase db = DBHelper.getWriteer();
		// A null value is skipped here, so updateKV(key, null) stores nothing when no row exists
		// for that key.
		if (db == null || val == null) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("insert into ").append(TABLE)
				.append("(Id,Val)values(?,?)");
		try {
			SQLiteStatement stat = db.compileStatement(builder.toString());
			stat.bindLong(1, key);
			stat.bindString(2, val);
			stat.executeInsert();
			stat.close();
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	public void updateKV(int key, String val) {
		SQLiteDatabase db = DBHelper.getWriteer();
		if (db == null) {
			return;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("update ").append(TABLE).append(" set Val=? where Id=?");
		int res = 0;
		try {
			SQLiteStatement stat = db.compileStatement(builder.toString());
			stat.bindLong(2, key);
			if (val == null) {
				stat.bindNull(1);
			} else {
				stat.bindString(1, val);
			}
			res = stat.executeUpdateDelete();
			stat.close();
		} catch (Exception e) {
			Logger.e(e);
		}

		// res stays 0 both when no row matched and when the update threw, and either case falls
		// back to an insert.
		if (res == 0) {
			insertKV(key, val);
		}
	}

	public String[] getKV() {
		SQLiteDatabase db = DBHelper.getReader();
		String[] res = new String[CAPACITY];
		if (db == null) {
			Logger.e("DatabaseHelper.getReader() is null.");
			return res;
		}
		StringBuilder builder = new StringBuilder();
		builder.append("select Id,Val from ").append(TABLE);
		builder.append(" where Id < ").append(CAPACITY);
		Cursor cursor = db.rawQuery(builder.toString(), null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Keys are used as array indexes, so only keys 0 to CAPACITY-1 fit; the query
				// drops keys of 20 or above.
				res[cursor.getInt(0)] = cursor.getString(1);
			}
			cursor.close();
		} else {
			Logger.e("get config kv cursor is null.");
			return res;
		}
		return res;

	}

}
