/*
 * Stores publish tasks in a SQLite table and converts between its rows and PublishObject
 * instances. onCreatePublishTable builds the table once per database. getPublish reads rows
 * newest-first, either all of them or a single ID. getPublishByid narrows that read to exactly one
 * record. getContentValus turns an object into column values for a write, leaving ID for SQLite to
 * assign.
 */
package com.bravatro.weibo.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravatro.weibo.model.PublishObject;

import java.util.ArrayList;
import java.util.List;

public class PublishDB {

	public final static String TABLE = "Publish_Table";

	public static void onCreatePublishTable(SQLiteDatabase db) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (").
				append("ID INTEGER PRIMARY KEY autoincrement,").
				append("Visibility INTEGER, ").
				append("ToUser TEXT, ").
				append("ToSync TEXT, ").
				append("LBS TEXT, ").
				append("PostId TEXT, ").
				append("StartIndex Integer, ").
				append("Step Integer, ").
				append("PostUrl TEXT, ").
				append("UrlVal TEXT, ").
				append("StorePath TEXT, ").
				append("DurMax INTEGER, ").
				append("RunType INTEGER, ").
				append("StatusDes TEXT, ").
				append("FileType INTEGER ").
				append(")");
		db.execSQL(sBuilder.toString());
	}


	public synchronized List<PublishObject> getPublish(int id) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select " +
				"ID,Visibility,ToUser,ToSync,LBS,PostId,StartIndex,Step,PostUrl,UrlVal,StorePath,DurMax,RunType,StatusDes,FileType from ")
				.append(TABLE);

		// An id of -1 selects every row; any other value adds a filter, so getPublish(7) runs "...
		// from Publish_Table where ID=7 order by ID desc".
		if (id != -1) {
			sBuilder.append(" where ID=").append(id);
		}
		sBuilder.append(" order by ID desc");
		List<PublishObject> ls = new ArrayList<PublishObject>();
		// When no readable database is available, the loop is skipped and an empty list is
		// returned rather than null.
		SQLiteDatabase db = DatabaseHelper.getReader();
		if (db != null) {

			// The cursor indexes 0 to 14 below follow the order of the select column list, so the
			// two must be changed together.
			Cursor cursor = db.rawQuery(sBuilder.toString(), null);
			while (cursor.moveToNext()) {
				PublishObject item = new PublishObject();
				item.ID = cursor.getInt(0);
				item.visibility = cursor.getInt(1);
				item.toUids = cursor.getString(2);
				item.syncAccs = cursor.getString(3);
				item.lbsInfo = cursor.getString(4);
				item.mPostId = cursor.getString(5);
				item.mIndex = cursor.getInt(6);
				item.mStep = cursor.getInt(7);
				item.mPostUrl = cursor.getString(8);
				item.urlVal = cursor.getString(9);
				item.mStorePath = cursor.getString(10);
				item.mDurMax = cursor.getInt(11);
				item.mRunningType = cursor.getInt(12);
				item.mStatusDes = cursor.getString(13);
				item.mFileType = cursor.getInt(14);
				// Rows without a StorePath are dropped, so an existing ID whose StorePath is null
				// still yields an empty list.
				if (item.mStorePath == null)
					continue;
				ls.add(item);
			}
			cursor.close();
		}
		return ls;
	}

	public synchronized PublishObject getPublishByid(int id) {
		List<PublishObject> ls = getPublish(id);
		// Returns a record only when exactly one row survives; an empty result gives null, and so
		// does getPublishByid(-1) when more than one stored row has a StorePath.
		if (ls != null && ls.size() == 1)
			return ls.get(0);
		else
			return null;
	}

	/**
	 * ID is not put, so these values suit an insert where the autoincrement key is assigned; the
	 * keys must match the column names created in onCreatePublishTable.
	 */
	public ContentValues getContentValus(PublishObject item) {
		ContentValues c = new ContentValues();
		c.put("Visibility", item.visibility);
		c.put("ToUser", item.toUids);
		c.put("ToSync", item.syncAccs);
		c.put("LBS", item.lbsInfo);
		c.put("PostId", item.mPostId);
		c.put("PostUrl", item.mPostUrl);
		c.put("UrlVal", item.urlVal);
		c.put("StartIndex", item.mIndex);
		c.put("Step", item.mStep);
		c.put("StorePath", item.mStorePath);
		c.put("DurMax", item.mDurMax);
		c.put("RunType", item.mRunningType);
		c.put("StatusDes", item.mStatusDes);
		c.put("FileType", item.mFileType);
		return c;
	}

}
