/*
 * Opens the app's single SQLite database, creates its tables on first run, handles version changes
 * and gives the store classes their connections through getReader and getWriteer. The one instance
 * is built lazily from the application context and cached in the application. close discards it,
 * so the next getInstance builds a new one. The synchronized insert, delete and update helpers
 * work on any table with an ID column.
 */
package com.bravatro.weibo.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bravatro.weibo.FunApplication;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Logger;

public class DatabaseHelper extends SQLiteOpenHelper {

	// 数据库版本号,调整时,要看清楚对数据库的影响
	public static final int DATABASE_VERSION = 500;
	/**
	 * Shared instance; null before first use and after close.
	 */
	private static DatabaseHelper databaseHelper;

	public static DatabaseHelper getInstance(){
		if(databaseHelper == null ) {
			databaseHelper=new DatabaseHelper(FunApplication._BaseContext);
			FunApplication app =FunApplication.getApplication();;
			if( app != null ){
				app.setCache(FunApplication.CACHE_INDEX_DatabaseHelper,databaseHelper);
			}
		}
		return databaseHelper;
	}

	public  synchronized void close() {
		super.close();
		databaseHelper = null;
	}
	
	private DatabaseHelper(Context context) {
		super(context, "Fun_DB",null, DATABASE_VERSION);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// ConfigDB, ArrayKVDB, ModelVideoDB and AreaDB create with IF NOT EXISTS, so running
		// onCreate again from onUpgrade leaves their existing tables and rows alone.
		ConfigDB.onCreateConigTable(db);
		ArrayKVDB.onCreateConigTable(db);		
		PublishDB.onCreatePublishTable(db);
		ModelVideoDB.onCreateLocalVideoTable(db);
		new VBlogDB().onCreateVBlogTable(db);
		new AreaDB().onCreateAreaTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion,int newVersion) {
		// Databases older than version 50 lose Publish_Table and Video_Table, which onCreate then
		// rebuilds empty; newer ones keep those rows.
		if(oldVersion<50){
			db.execSQL("DROP TABLE IF EXISTS "+ "Publish_Table");
			db.execSQL("DROP TABLE IF EXISTS "+ "Video_Table");
			
			onCreate(db);
		}
		
		// Every upgrade, whatever the old version, empties the VBlog table; a failure here is only
		// printed, so the upgrade still finishes.
		catchExeSQL(db,"DELETE FROM " + VBlogDB.TABLE );

		CacheService.getService().notifyAppUpgrade();
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A downgrade keeps the schema as it is and only clears the VBlog table.
		catchExeSQL(db,"DELETE FROM " + VBlogDB.TABLE );
		Logger.w("downgrade version from "+oldVersion+" to "+newVersion);
	}

	private void catchExeSQL(SQLiteDatabase db,String sql) {
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized int insert(String table, ContentValues contentValues)
	{
		int result = -1;
		SQLiteDatabase db = getWritableDatabase();
		if(db!=null && db.isOpen())
		{
		    // db.insert returns the new rowid or -1; the ID column is then read back by rowid, and
		    // in a table whose ID is INTEGER PRIMARY KEY, such as Video_Table, it equals ret.
		    long ret = db.insert(table, null, contentValues);
		    if(ret != -1)
		    {
			    StringBuilder sBuilder = new StringBuilder();
			    sBuilder.append("select ID from ")
				    .append(table)
				    .append(" where rowID = ")
				    .append(ret);
			    Cursor cursor = db.rawQuery(sBuilder.toString(), null);
			    if (cursor.moveToNext()) {
					result = cursor.getInt(0);
				}
			    cursor.close();
		    }
		}
		return result;
	}
	
	public synchronized boolean delete(String table, long id)
	{
		// Reports true whenever an open database exists, even if no row had that ID.
		boolean result = true;
		SQLiteDatabase db = getWritableDatabase();
		if(db!=null && db.isOpen()){
            db.delete(table,"ID=?", new String[]{id+""});
		}else{
		    result = false;
		}
		return result;
	}
	
	public synchronized boolean delete(String table)
	{
		boolean result = true;
		SQLiteDatabase db = getWritableDatabase();
		if(db!=null && db.isOpen())
		    db.delete(table, null, null);
		else 
			result = false;
		return result;
	}
	
	public synchronized boolean update(String table, int ID,
			ContentValues contentValues)
	{
		boolean result = false;
		SQLiteDatabase db = getWritableDatabase();
		if(db!=null && db.isOpen())
		{
			// The result is true only when at least one row with that ID changed.
			int count = db.update(table, contentValues, "ID" + "=" + ID, null);
			if(count > 0)
				result = true;
		}
		return result;
	}

	public static  SQLiteDatabase getReader(){
		SQLiteDatabase database= getInstance().getReadableDatabase(); 
		// A closed connection becomes null, so callers need only a null check.
		if(database!=null&&!database.isOpen()){
			database=null;
		}
		return database;
	}
	public static SQLiteDatabase getWriteer(){
		SQLiteDatabase database= getInstance().getWritableDatabase(); 
		if(database!=null&&!database.isOpen()){
			database=null;
		}
		return database;
	}
}
