/*
 * Keeps province and city pairs in the Area table and reads or writes them through
 * DatabaseHelper's shared reader and writer. insert stores a batch of two-element arrays,
 * getProvinces lists the Province column and getCitys looks up a City for one province. When no
 * open database is available, the read methods return null and insert returns 0.
 */
package com.bravatro.weibo.store;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

public class AreaDB {

	public static String TABLE="Area";
	/**
	 * Neither column has a key or unique constraint, so the same pair can be stored more than
	 * once.
	 */
	public void onCreateAreaTable(SQLiteDatabase db) {
		StringBuilder  sBuilder =new StringBuilder();
		sBuilder.append("CREATE TABLE IF NOT EXISTS ")
		        .append(TABLE).append(" (")
		        .append("Province ").append("Text,")//省
		        .append("City ").append("Text")//市
		        .append(")");
    	db.execSQL(sBuilder.toString());
	}

	public String[]getProvinces(){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select Province from ").append(TABLE);
		String[] provinces = null;
		SQLiteDatabase db = DatabaseHelper.getReader();
		if(db!=null){
			Cursor cursor=db.rawQuery(sBuilder.toString(), null);
			// The array gets one slot per row, so a province stored with several cities appears
			// once for each row.
			provinces = new String[cursor.getCount()];
			int i =0;
			while(cursor.moveToNext()){
				String province = cursor.getString(0);
				provinces[i++] = province;
			}
			cursor.close();
		}
		return provinces;
	}
	public String getCitys(String province){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select City from ").append(TABLE).append(" where Province =?");
		String city = null;
		SQLiteDatabase db = DatabaseHelper.getReader();
		if(db!=null){
			Cursor cursor=db.rawQuery(sBuilder.toString(), new String[]{String.valueOf(province)});
			// Only the first matching row is read; with no match the result stays null.
			if(cursor.moveToNext()){
				city = cursor.getString(0);
			}
			cursor.close();
		}
		return city;
	}
	public int insert(List<String[]> prv_citys){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("insert into ").append(TABLE)
		        .append("(Province,City)")
                .append("values(?,?)");
			SQLiteDatabase db=DatabaseHelper.getWriteer();
			int c = 0;
			if(db!=null){
				String sql = sBuilder.toString();
				SQLiteStatement statement =db.compileStatement(sql);
				for(String[] ps: prv_citys){
					// Null arrays and pairs with a null part are skipped rather than bound, so c
					// counts only rows actually inserted; for [["A","B"], null, ["C", null]] it
					// returns 1.
					if(ps!=null&&ps[0]!=null&&ps[1]!=null){
						statement.bindString(1, ps[0]);
						statement.bindString(2, ps[1]);
						if(statement.executeInsert()!=-1){
							c++;
						}
					}
				}	
				statement.close();
			}
			return c;	
	}
}
