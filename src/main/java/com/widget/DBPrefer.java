/*
 * Keeps string settings as name/value pairs in one SQLite table, one row per name, and reads them
 * all into a map. Writes go through DBHelper.getWriteer and reads through getReader. When no
 * database is available, the write methods do nothing and getConfig returns null.
 */
package com.widget;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

public class DBPrefer {

    public static final String TABLE = "Config_Table";

    public static void onCreateConigTable(SQLiteDatabase db) {
        StringBuilder builder = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        builder.append(TABLE).append(" (KeyName TEXT PRIMARY KEY ,");
        builder.append("KeyVal TEXT").append(")");
        db.execSQL(builder.toString());
    }

    public void updateConfig(String keyName, String keyVal) {
        SQLiteDatabase db = DBHelper.getWriteer();
        if (db == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        // Only changes an existing row: for a name not yet stored nothing is written, so
        // insertConfig must run first.
        builder.append("update ").append(TABLE).append(" set KeyVal=? where KeyName=?");
        String[] binds = {keyVal, keyName};
        db.execSQL(builder.toString(), binds);
    }

    /**
     * args is bound in order as {name, value}. A second insert for an existing name breaks the
     * primary key; the exception is caught and printed, and the old value stays.
     */
    public void insertConfig(String[] args) {
        SQLiteDatabase db = DBHelper.getWriteer();
        if (db == null) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("insert into ").append(TABLE).append("(KeyName,KeyVal)values(?,?)");
        try {
            db.execSQL(builder.toString(), args);
        } catch (Exception e) {
        	 e.printStackTrace();
        }
    }

    public void delConfig(String keyName) {
        SQLiteDatabase db = DBHelper.getWriteer();
        if (db == null) {
            return;
        }
        db.delete(TABLE, "KeyName=?", new String[]{keyName});
    }


    public HashMap<String, String> getConfig() {
        SQLiteDatabase db = DBHelper.getReader();
        if (db == null) {
            Logger.e( "DatabaseHelper.getReader() is null.");
            return null;
        }
        HashMap<String, String> result = new HashMap<String, String>();
        StringBuilder builder = new StringBuilder();
        builder.append("select KeyName,KeyVal from ").append(TABLE);
        Cursor cursor = db.rawQuery(builder.toString(), null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.put(cursor.getString(0), cursor.getString(1));
            }
            cursor.close();
        } else {
            Logger.e("get config cursor is null.");
        }
        // Returns an empty map when the table has no rows, as opposed to null when there is no
        // database.
        return result;

    }


}
