/*
 * Stores records of local video files in Video_Table and maps its rows to ModelVideo objects.
 * Reads go through getVideos and a few narrower queries. Inserts and full updates use
 * DatabaseHelper's ID-based helpers with values from getContentValus, while status changes and
 * deletes run SQL directly on the writer. Rows are found by several keys: ID, UploadId (held as
 * transferId), MediaId, BlogID and StorePath. Without an open database, the reads return empty
 * results or null and the updates and deletes run nothing.
 */
package com.bravatro.weibo.store;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravatro.weibo.model.ModelVideo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ModelVideoDB{
     public final static	String TABLE = "Video_Table";

	public static void onCreateLocalVideoTable(SQLiteDatabase db) {
		StringBuilder  sBuilder =new StringBuilder();
		sBuilder.append("CREATE TABLE IF NOT EXISTS ")
		        .append(TABLE).append(" (")
		        .append("ID ").append("INTEGER PRIMARY KEY autoincrement,")//ID
		        .append("Name TEXT, ")
		        .append("Length ").append("Integer, ")//视频的大小
		        .append("Duration ").append("Integer, ")//视频的时间
		        .append("Release ").append("Integer, ")//视频发送的状态
		        .append("StorePath TEXT, ")//视频存储的路径
		        .append("Affix TEXT, ")//附件
		        .append("Des ").append("TEXT,")//视频描述
		        .append("UploadId ").append("Integer,")//上传过的视频的编号
		        .append("BlogID ").append("long, ")//该视频所对应的BlogID        
		        .append("MediaId ").append("Integer,")//与服务端视频的媒体编号
		        .append("StoreType").append(" Integer")//视频的存储的位置
		        
		        .append(")");
    	db.execSQL(sBuilder.toString());

	}
	
	
	/**
	 * -1 returns all rows, newest ID first. Any other value filters by UploadId with no ordering.
	 * MediaId and StoreType are read back as well. Returns null
	 * without a readable database.
	 */
	public List<ModelVideo> getVideos(int tranferId){
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select ").append("ID,Name,Duration,Release,StorePath,Affix,Des,UploadId,BlogID,Length,MediaId,StoreType")
		        .append(" from ").append(TABLE);
		List<ModelVideo>list = null;
		if(tranferId!=-1){
			// The number goes straight into the SQL; a tranferId of 7 gives "where UploadId=7".
			sBuilder.append(" where UploadId=").append(tranferId);
		}else{
			sBuilder.append(" order by ID desc");
		}

		SQLiteDatabase db=DatabaseHelper.getReader();
			if(db!=null){
				Cursor cursor =db.rawQuery(sBuilder.toString(), null);
				list = new  ArrayList<ModelVideo>();
				while(cursor.moveToNext()){
					ModelVideo item = new  ModelVideo();
					item.ID = cursor.getInt(0);
					item.name= cursor.getString(1);
					item.duration=cursor.getInt(2);
					item.releaseStatus=cursor.getInt(3);
					item.storePath = cursor.getString(4);
					item.setAffix(cursor.getString(5));
					item.des = cursor.getString(6);
					item.transferId = cursor.getInt(7);
					item.blogID = cursor.getLong(8);
					item.length = cursor.getInt(9);
					item.mediaId = cursor.getInt(10);
					item.storeType = cursor.getInt(11);
					list.add(item);
				}
				cursor.close();
			}
			return list;
	}

	public Map<String, ModelVideo> getVideos() {
		// Rows come newest first, so when several share a StorePath the oldest one is put last and
		// stays in the map.
		Map<String, ModelVideo> map = new HashMap<String, ModelVideo>();
		List<ModelVideo> videos = getVideos(-1);
		if(videos!=null){
			for(ModelVideo item:videos){
				map.put(item.storePath, item);
			}
		}
		return map;
    }
	public  boolean update(ModelVideo item){
		// Rewrites every column except ID for the row with item.ID and reports whether a row
		// changed.
		return DatabaseHelper.getInstance().update(TABLE, item.ID, getContentValus(item));
	}
	
	/**
	 * Sets the Release status on all rows that share the UploadId, not just one.
	 */
	public void update(int transferId,int releaseStatus){
		StringBuilder sBuilder =new StringBuilder();
		sBuilder.append(" update ").append(TABLE)
		        .append(" set Release=").append(releaseStatus)
		        .append(" where UploadId=").append(transferId);
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db!=null){
			db.execSQL(sBuilder.toString());
		}
	}
	/**
	 * Only Release and BlogID change; the other columns keep their stored values.
	 */
	public void updateAfterPublishOk(ModelVideo item){	
		StringBuilder sBuilder =new StringBuilder();
		sBuilder.append(" update ").append(TABLE)
		        .append(" set Release=").append(item.releaseStatus)
		        .append(", BlogID=").append(item.blogID)
		        .append(" where ID=").append(item.ID);
		SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db!=null){
			db.execSQL(sBuilder.toString());
		}
	}
    public boolean insert(ModelVideo item){
    	// On success the generated ID is written back into item, so later update calls find the
    	// row.
    	int id = DatabaseHelper.getInstance().insert(TABLE, getContentValus(item));
    	if(id!=-1){
    		item.ID = id;
    		return true;
    	}else{
    		return false;
    	}
    	
    }
    public ModelVideo getVideo(int transferid){
    	List<ModelVideo> videolList =getVideos(transferid);
    	// A video is returned only when exactly one row has this UploadId; none or several give
    	// null.
    	if(videolList!=null&&videolList.size()==1){
    		return videolList.get(0);
    	}else{
    		return null;
    	}
    }
	/**
	 * The set mixes row IDs as text with file names, so a lookup can match either kind.
	 */
	public HashSet<String> getIdAFiles() {
		HashSet<String> set =new HashSet<String>();
		StringBuilder sBuilder =new StringBuilder();
		sBuilder.append("select ").append("ID,StorePath").append(" from ").append(TABLE);
		SQLiteDatabase db=DatabaseHelper.getReader();
			if(db!=null){
			Cursor cursor =db.rawQuery(sBuilder.toString(), null);
			while(cursor.moveToNext()){
				int key = cursor.getInt(0);
				set.add(String.valueOf(key));
				String val = cursor.getString(1);
				if(val!=null){
					// Keeps the part after the last '/', so "/sdcard/v/a.mp4" gives "a.mp4"; a
					// path with no '/' gives index -1 and stays whole.
					int idx = val.lastIndexOf('/');
					String affix =val.substring(idx+1);
	                set.add(affix);
				}

			}
			cursor.close();
		}
		return set;
	}
	
	public String getVideoPathyByBlogID(long id){
		String path = null;
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("select ").append("StorePath")
		        .append(" from ").append(TABLE)
		        .append(" where ").append("BlogID").append("=")
		        .append(id);
		 SQLiteDatabase db = DatabaseHelper.getReader();
		 if(db!=null){
		     Cursor cursor =db.rawQuery(sBuilder.toString(), null);
		     // Only the first row with this BlogID is used; with none the path stays null.
		     if(cursor.moveToNext()){
			     path =cursor.getString(0);
		     }
		     cursor.close();
		 }
		 return path;
	}
    public void delete(int transferid){
    	SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db!=null){
             // Removes every row with this UploadId.
             db.delete(TABLE, "UploadId="+transferid, null);
		}
    	
    }
	public void delete(String videoPath){
    	SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db!=null){
             // Matches the stored path exactly.
             db.delete(TABLE, "StorePath=?", new String[]{videoPath});
		}
    	
    }
    public void deleteMedia(int mediaId){
    	SQLiteDatabase db = DatabaseHelper.getWriteer();
		if(db!=null){
             // Removes every row with this MediaId.
             db.delete(TABLE, "MediaId="+mediaId, null);
		}
    	
    }
	/**
	 * Rows of videos stored by other apps (StoreType 1), keyed by MediaId.
	 */
	public Map<Integer, ModelVideo> getOtherVideos() {
		Map<Integer, ModelVideo> map = new HashMap<Integer, ModelVideo>();
		SQLiteDatabase db = DatabaseHelper.getReader();
		if (db != null) {
			Cursor cursor = db.rawQuery("select ID,Name,Release,UploadId,MediaId from " + TABLE + " where StoreType=?", new String[]{"1"});
			while (cursor.moveToNext()) {
				ModelVideo item = new ModelVideo();
				item.ID = cursor.getInt(0);
				item.name = cursor.getString(1);
				item.releaseStatus = cursor.getInt(2);
				item.transferId = cursor.getInt(3);
				item.mediaId = cursor.getInt(4);
				item.storeType = 1;
				// Only these five fields are filled; when two rows share a MediaId, the later row
				// replaces the earlier one in the map.
				map.put(item.mediaId, item);
			}
			cursor.close();
		}
		return map;
	}

	/**
	 * ID is left out so insert gets a new autoincrement key and update never changes it.
	 */
	private ContentValues getContentValus(ModelVideo item){
    	ContentValues values= new ContentValues();
    	values.put("Name", item.name);
    	values.put("Duration", item.duration);
    	values.put("Release", item.releaseStatus);
    	values.put("StorePath", item.storePath);
    	values.put("Affix", item.getAffix());
    	values.put("Des", item.des);
    	values.put("UploadId", item.transferId);
    	values.put("BlogID", item.blogID);
    	values.put("Length", item.length);
    	values.put("MediaId", item.mediaId); 
    	values.put("StoreType", item.storeType);
    	return values;
    	
    }

}
