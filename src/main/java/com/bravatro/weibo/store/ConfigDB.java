/*
 * Keeps string settings as name/value rows in Config_Table, with the name as primary key, and
 * loads them all at once into a map. insertConfig adds a pair, updateConfig rewrites the value of
 * an existing name, delConfig removes one and getConfig reads every row. Each method is skipped
 * when DatabaseHelper gives no open database.
 */
package com.bravatro.weibo.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravatro.weibo.common.Logger;

import java.util.HashMap;

public class ConfigDB {
	public static final String TABLE="Config_Table";
	public static void onCreateConigTable(SQLiteDatabase db) {
		StringBuilder  sBuilder =new StringBuilder();
		sBuilder.append("CREATE TABLE IF NOT EXISTS ")
		        .append(TABLE).append(" (")
		        .append("KeyName TEXT PRIMARY KEY ,")
		        .append("KeyVal TEXT")
		        
		        .append(")");
    	db.execSQL(sBuilder.toString());
	}
	public void updateConfig(String key,String val){
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		StringBuilder sBuilder ;
		if(db!=null){
			 sBuilder =new StringBuilder("update " ).append(TABLE)
			                                        .append(" set KeyVal=?")
			                                        .append(" where KeyName=?");
			 // Only changes an existing row; for a name not yet stored nothing happens.
			 db.execSQL(sBuilder.toString(), new String[]{val,key});
		}		
	}
	public void insertConfig(String[]KV){
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db!=null){
			StringBuilder sBuilder = new StringBuilder();
			sBuilder.append("insert into ")
			        .append(TABLE)
			        .append("(KeyName,KeyVal)")
			        .append("values(?,?)");
		    try{
		    	// KV is bound in order as {name, value}; a duplicate name breaks the primary key
		    	// and the exception is only printed, so the old value stays.
		    	db.execSQL(sBuilder.toString(), KV);
		    }catch(Exception e){
		    	e.printStackTrace();
		    }
		}	
	}
	public void delConfig(String key){
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db!=null){
			db.delete(TABLE, "KeyName=?", new String[]{key});
		}
	}
	public HashMap<String, String> getConfig() {
		SQLiteDatabase db=DatabaseHelper.getReader();
		// Stays null when there is no database, so callers get null rather than an empty map; an
		// empty table gives an empty map.
		HashMap<String, String> map=null;
		StringBuilder sBuilder;
		if(db==null){
			Logger.e("DatabaseHelper.getReader() is null.");
		}else{
			map=new HashMap<String, String>();
			sBuilder=new StringBuilder();
			sBuilder.append("select ")
		        .append("KeyName,KeyVal").append(" from ").append(TABLE);
			Cursor cursor =db.rawQuery(sBuilder.toString(), null);
			if(cursor!=null){
				while(cursor.moveToNext()){
					String key = cursor.getString(0);
					String val = cursor.getString(1);
				    map.put(key, val);
				}
				cursor.close();
			}else{
				Logger.e("get config cursor is null.");
			}
		}
		return map;
	}
}
