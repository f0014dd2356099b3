/*
 * Caches VBlog items in a SQLite table, grouping rows by an owner number. insert writes each blog
 * followed by the chain of blogs reached through blogSrc, marking those extra rows with
 * Rehanded=1. getBlogs reads an owner's rows and rebuilds the nesting by attaching each rehanded
 * row to the last non-rehanded row before it, so it depends on rows coming back in the order they
 * were written. The update methods rewrite counters or the audit state of every row sharing a VId.
 * The delete methods remove rows by owner, by VId or all at once. Every public method is
 * synchronized on the instance.
 */
package com.bravatro.weibo.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bravatro.weibo.model.VBlog;

import java.util.ArrayList;
import java.util.List;

public class VBlogDB {
    public static String TABLE = "VBlog";

    public void onCreateVBlogTable(SQLiteDatabase db) {
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("CREATE TABLE IF NOT EXISTS ").append(TABLE).append(" (")
                // user
                .append("UId long,")
                .append("Nick Text,")
                .append("UProfile Text,")
                .append("Verify Integer,")
                // video
                .append("VId long,")
                .append("Des Text,")
                .append("VProfile Text,")
                .append("VideoUrl Text,")
                .append("Time long,")
                .append("Duration Integer,")
                .append("Visi Integer,")
                .append("Audit Integer,")
                .append("CDes Text,")
                .append("LBS Text,")
                .append("Play Integer,")
                .append("Likes Integer,")
                .append("Comment Integer,")
                .append("Rehanded Integer,")
                .append("Rotate Integer,")
                .append("Gene Integer,")
                .append("Affix Text,")

                .append("Sort int,")
                .append("Owner int")
                .append(")");

		db.execSQL(sBuilder.toString());
	}

	/**
	 * Loads the blogs stored for the given owner.
	 * 
	 * @param owner
	 * @return
	 */
	public synchronized List<VBlog> getBlogs(int owner) {
		// For owner 3 the condition is " Owner = 3", which getBlogs(String) appends after " where
		// ".
		return getBlogs(" Owner = " + owner);
	}

	/**
	 * Returns null when no readable database is available; otherwise it returns a list, possibly
	 * empty, that holds only the non-rehanded rows.
	 */
	private List<VBlog> getBlogs(String condition) {
		List<VBlog> ls = null;
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select UId,Nick,UProfile,Verify,VId,Des,VProfile,VideoUrl,Time,"
						+ "Duration,Visi,Audit,CDes,LBS,Play,Likes,Comment,Rehanded,Rotate,Gene,Affix from ")
				.append(TABLE).append(" where ").append(condition);
		SQLiteDatabase db = DatabaseHelper.getReader();
		if (db != null) {
			Cursor cursor = db.rawQuery(sBuilder.toString(), null);
			ls = new ArrayList<VBlog>(16);
			while (cursor.moveToNext()) {
				VBlog item = new VBlog();
				// user
				item.uid = cursor.getLong(0);
				item.nickName = cursor.getString(1);
				item.profile = cursor.getString(2);
				item.verifyType = cursor.getInt(3);

				item.vId = cursor.getLong(4);
				item.des = cursor.getString(5);

				item.vProfile = cursor.getString(6);
				item.videoUrl = cursor.getString(7);

				item.timeAt = cursor.getLong(8);
				item.duration = cursor.getInt(9);
				item.visibility = cursor.getInt(10);
				item.audit = cursor.getInt(11);
				item.clientDes = cursor.getString(12);

				item.lbs = cursor.getString(13);

				item.plays = cursor.getInt(14);
				item.likes = cursor.getInt(15);
				item.comments = cursor.getInt(16);

				// Rehanded is only used to decide where the item goes; it is not stored on the
				// VBlog.
				int rehanded = cursor.getInt(17);

				item.rotate = cursor.getInt(18);
				item.gene = cursor.getInt(19);

				item.setAffix(cursor.getString(20));

				// a rehanded row is the source blog of the row before it
				if (rehanded == 0)
					ls.add(item);
				else {
					// A rehanded row with no top-level row before it is discarded. When several
					// rehanded rows follow one blog, each overwrites blogSrc on that same blog, so
					// only the last of them stays attached.
					if (ls.size() > 0)
						ls.get(ls.size() - 1).blogSrc = item;
				}
			}
			cursor.close();
		}
		return ls;
	}

	public synchronized int insert(List<VBlog> ls, int owner) {
		int r = 0;


		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("insert into ").append(TABLE).append(
				"(UId,Nick,UProfile,Verify,VId,Des," +
						"VProfile,VideoUrl,Time,Duration," +
						"Visi,Audit,CDes,LBS,Play,Likes,Comment,Rehanded,Rotate,Gene,Affix,Owner" +
						")" +
						"values(" +
						"?,?,?,?,?,?,?,?,?,?," +
						"?,?,?,?,?,?,?,?,?,?,?,?" +
						")");

		// With no writable database nothing is inserted and 0 is returned.
		SQLiteDatabase db = DatabaseHelper.getWriteer();
			if (db != null) {

				VBlog item = null;
				SQLiteStatement statement = db.compileStatement(sBuilder.toString());
				int rehanded = 0;
				// j is fixed from the list size at the start; i counts only top-level blogs, while
				// source blogs are walked through item.
				int i = 0, j = ls.size();
				// each blog is followed by its chain of source blogs, marked as rehanded
				while (i < j) {
					// item is non-null here only while a blogSrc chain is being written, so the
					// same i is kept until that chain ends.
					if (item == null)
						item = ls.get(i);
						statement.bindLong(1, item.uid);
						// Null text fields are stored as empty strings, while Affix below is
						// stored as SQL NULL.
						statement.bindString(2, item.nickName == null ? "" : item.nickName);
						statement.bindString(3, item.profile == null ? "" : item.profile);
						statement.bindLong(4, item.verifyType);

						statement.bindLong(5,item.vId);
						statement.bindString(6, item.des == null ? "" : item.des);

						statement.bindString(7, item.vProfile == null ? "" : item.vProfile);
						statement.bindString(8, item.videoUrl == null ? "" : item.videoUrl);
						statement.bindLong(9, item.timeAt);
						statement.bindLong(10, item.duration);
						statement.bindLong(11, item.visibility);
						statement.bindLong(12, item.audit);
						statement.bindString(13, item.clientDes == null ? "" : item.clientDes);
						statement.bindString(14, item.lbs == null ? "" : item.lbs);
						statement.bindLong(15, item.plays);
						statement.bindLong(16, item.likes);
						statement.bindLong(17, item.comments);
						statement.bindLong(18, rehanded);
						statement.bindLong(19, item.rotate);
						statement.bindLong(20, item.gene);

						String str = item.getAffix();
						if (str == null)
							statement.bindNull(21);
						else
							statement.bindString(21, str);

						statement.bindLong(22, owner);

						// executeInsert returns -1 on failure, so r counts every row actually
						// written, source rows included: two blogs where the first has one source
						// blog produce three inserts and r is at most 3.
						if (statement.executeInsert() != -1) {
							r++;
						}
						// When the chain ends, the loop moves to the next list entry and resets
						// the flag; otherwise the next pass writes the source blog with
						// Rehanded=1.
						if (item.blogSrc == null) {
							item = null;
							i++;
							rehanded = 0;
						} else {
							item = item.blogSrc;
							rehanded = 1;
						}
				}
				statement.close();
			}



		return r;
	}

	public synchronized void updateDynamic(VBlog vBlog) {
		StringBuilder sBuilder = new StringBuilder();
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			// The VId filter matches every row with that VId, whatever its owner and whether or
			// not it is a rehanded row.
			sBuilder.append(" update ").append(TABLE).append(" set ")
					.append("Visi=").append(vBlog.visibility).append(",")
					.append("Play=").append(vBlog.plays).append(",")
					.append("Likes=").append(vBlog.likes).append(",")
					.append("Gene=").append(vBlog.gene).append(",")
					.append("Comment=").append(vBlog.comments)
					.append(" where VId=").append(vBlog.vId);
			db.execSQL(sBuilder.toString());
		}
	}

	public synchronized void updateStatusOnce(VBlog vBlog) {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			StringBuilder sBuilder = new StringBuilder();
			// Only the Audit column is changed; counters and visibility are left as stored.
			sBuilder.append(" update ").append(TABLE).append(" set ")
					.append("Audit=").append(vBlog.audit)
					.append(" where VId=").append(vBlog.vId);
			db.execSQL(sBuilder.toString());
		}
	}

	/**
	 * Deletes the blogs stored for the given owner.
	 * 
	 * @param owner
	 */
	public synchronized void delete(int owner) {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			String[] args = { String.valueOf(owner) };
			// The owner is passed as a bound argument, so the statement becomes "Owner=?" with,
			// for example, "3".
			db.delete(TABLE, "Owner=?", args);
		}
	}

	public synchronized void deleteUserData() {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			// A null where clause makes SQLite delete every row in the table, for all owners.
			db.delete(TABLE, null, null);
		}
	}

	/**
	 * Java picks this overload only for a long argument: delete(5) calls the owner version, and
	 * delete(5L) deletes by VId.
	 */
	public synchronized void delete(long blogId) {
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if (db != null) {
			db.delete(TABLE, "VId=" + blogId, null);
		}
	}

}
