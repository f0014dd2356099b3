/*
 * Stores up to CAPACITY string values in slots numbered by an integer ID and hands them back as a
 * fixed-size array. insertKV adds a row, updateKV rewrites one, and getKV copies rows with IDs
 * below CAPACITY into the array index equal to the ID. All three go through DatabaseHelper's
 * shared connection and do nothing when it gives no open database.
 */
package com.bravatro.weibo.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.bravatro.weibo.common.Logger;

public class ArrayKVDB {
	public static final String TABLE="ArrayKVTab";
	/**
	 * Also the length of the array getKV returns, so the slots it reads are IDs 0 to 4.
	 */
	public static final int CAPACITY =5;
	public static void onCreateConigTable(SQLiteDatabase db) {
		StringBuilder  sBuilder =new StringBuilder();
		sBuilder.append("CREATE TABLE IF NOT EXISTS ")
		        .append(TABLE).append(" (")
		        .append("ID INTEGER PRIMARY KEY ,")
		        .append("Val TEXT")
		        
		        .append(")");
    	db.execSQL(sBuilder.toString());
	}
	public void insertKV(int id,String val){
		SQLiteDatabase db = DatabaseHelper.getWriteer();
			// A null value is ignored; inserting an ID that already exists breaks the primary key
			// and the exception is only printed, so existing slots must be changed through
			// updateKV.
			if(db!=null&&val!=null){
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append("insert into ")
				        .append(TABLE)
				        .append("(Id,Val)")
				        .append("values(?,?)");
			    try{
			    	SQLiteStatement statement = db.compileStatement(sBuilder.toString());
			    	statement.bindLong(1, id);
			    	statement.bindString(2, val);
			    	statement.executeInsert();
			    	statement.close();
			    }catch(Exception e){
			    	e.printStackTrace();
			    }
			}	
	}
	public void updateKV(int id,String val){
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		StringBuilder sBuilder ;
		if(db!=null){
			 sBuilder =new StringBuilder("update " ).append(TABLE)
			                                        .append(" set Val=?")
			                                        .append(" where Id=?");
			 // Updating an ID that has no row changes nothing, so insertKV has to run first.
			 db.execSQL(sBuilder.toString(), new Object[]{val,id});
		}		
	}
	public String[] getKV() {
		SQLiteDatabase db=DatabaseHelper.getReader();
		// Slots without a row stay null, and a non-null array is returned even without a
		// database.
		String [] arr=new String[CAPACITY];
		StringBuilder sBuilder;
		if(db==null){
			Logger.e("DatabaseHelper.getReader() is null.");
		}else{
			sBuilder=new StringBuilder();
			sBuilder.append("select ")
		        .append("Id,Val").append(" from ").append(TABLE).append(" where Id <");
		    // The clause ends as "where Id < 5", so rows with larger IDs are never read.
		    sBuilder.append(" ").append(CAPACITY);
			Cursor cursor =db.rawQuery(sBuilder.toString(), null);
			if(cursor!=null){
				while(cursor.moveToNext()){
					int idx = cursor.getInt(0);
					String val = cursor.getString(1);
                    arr[idx]=val;
				}
				cursor.close();
			}else{
				Logger.e("get config kv cursor is null.");
			}
		}
		return arr;
	}
}
