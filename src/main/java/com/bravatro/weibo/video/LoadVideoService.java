/*
 * Lists the media library's videos, newest modified first, merges them with saved records from
 * ModelVideoDB, and fills ImageViews with thumbnails found or made on a background thread.
 * getOtherVideos skips titles starting with the app name, rows with non-positive duration or size,
 * and missing files. A saved record matched by media ID lends its ID, transferId, release status
 * and name, and saved records left unmatched are deleted. drawView shows an existing thumbPath or,
 * on API level 5 and up, pushes the video on a stack read by ThumbThread, which sets thumbPath,
 * writes missing thumbnail files and then sends message 201.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.common.BitmapHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.store.ModelVideoDB;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class LoadVideoService {
	Activity mActivity;
	Handler mHandler;
	/**
	 * Pushed by drawView on the calling thread and popped by ThumbThread; being a Stack, the most
	 * recently requested video is handled first.
	 */
	Stack<ModelVideo> mStack;
	ThumbThread mThread;
	BitmapHelper mBitmapHelper;

	public LoadVideoService(Activity activity,Handler handler){
		mHandler = handler;
		mActivity = activity;
		mBitmapHelper = new BitmapHelper(mActivity.getContentResolver());
	}
	public List<ModelVideo> getOtherVideos() {
        String[] projection = {
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.TITLE,
				MediaStore.Video.Media.DATA, 
				MediaStore.Video.Media.DURATION,
				MediaStore.Video.Media.SIZE
				};
        
        Cursor cursor = mActivity.getContentResolver().query
        (
               MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
               projection,
               null,
               null,
               MediaStore.Video.Media.DATE_MODIFIED + " desc"
        );
        
        List<ModelVideo> ls = new ArrayList<ModelVideo>();
        if(cursor!=null){
        	
        	ModelVideoDB localVideoDB = new ModelVideoDB();
		    // Saved records keyed by media ID; matched entries are removed below, so whatever
		    // remains afterwards had no row kept in this pass.
		    Map<Integer,ModelVideo> map = localVideoDB.getOtherVideos();
            while(cursor.moveToNext()){
                ModelVideo video  = new ModelVideo();
                // ID -1 and an unknown releaseStatus mean no saved record; a match overwrites both.
                video.ID = -1;
                video.mediaId = cursor.getInt(0);
                video.name = cursor.getString(1);
                // Rows dropped here and by the checks below never reach the lookup, so a saved
                // record for such a video also stays in the map.
                if (video.name.startsWith(SkinDef.APP_NAME)) continue;
                video.storePath = cursor.getString(2);
                video.duration = cursor.getInt(3);
                video.length = cursor.getInt(4);
                video.storeType = 1;
                video.releaseStatus = ModelVideo.RELEASE_STATUS_UNKNOW;
                if (video.duration<=0||video.length<=0) continue;
		    	File file = new File(video.storePath);
		    	if(!file.exists()) continue;
                
                if(map!=null){
	                // remove instead of get, so each saved record is matched once and the
	                // leftovers can be deleted after the loop.
	                ModelVideo tmpLocalVideo = map.remove(video.mediaId);
	                if(tmpLocalVideo!=null){
	                	video.ID = tmpLocalVideo.ID;
	                	video.transferId = tmpLocalVideo.transferId;
	                	video.releaseStatus = tmpLocalVideo.releaseStatus;
	                	video.name = tmpLocalVideo.name;
	                } 
                }
                ls.add(video);
            }
            
            cursor.close();
            
            // Example: with saved records for media IDs 5 and 9 and only 5 passing the filters,
            // the record for 9 is deleted.
            if(map!=null){
            	if(map.size()>0){
            		for(Integer mediaId:map.keySet()){
            			localVideoDB.deleteMedia(mediaId);
            		}
            	}
            }
            
        }
       return ls ;
	}
	
	public void drawView(ImageView view,ModelVideo localVideo){
		// An existing thumbPath is only drawn; if it cannot be decoded, the placeholder is shown
		// instead.
		if(localVideo.thumbPath!=null){
			Drawable drawable = Drawable.createFromPath(localVideo.thumbPath);
			if(drawable!=null){
				view.setImageDrawable(drawable);
			}else{
				view.setImageResource(R.drawable.video_profile);
			}
		}else if(MyEnvironment.API_LEVEL>4){
			if (mStack==null) {
				mStack = new Stack<ModelVideo>();
			}
			mStack.push(localVideo);
			// A new thread starts only when Helper.isActive reports the current one is not
			// running; otherwise the running thread picks up this push from the stack.
			if (!Helper.isActive(mThread)) {
				mThread = new ThumbThread();
				mThread.start();
			}
		}
	}
	
	
	private class ThumbThread extends Thread{
		@Override
		public void run() {
			String[] projection = {
					"_data","video_id"
					};
			Uri uri = null;
			try {
				// The thumbnail table URI is read by reflection; if that fails, uri stays null and
				// the thread ends without touching the stack.
				uri = (Uri)Class.forName("android.provider.MediaStore$Video$Thumbnails")
				.getField("EXTERNAL_CONTENT_URI")
				.get(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(uri!=null){
				boolean existChange = false;
				while(!mStack.isEmpty()){
					//pop the newest
					ModelVideo localVideo = mStack.pop();
					Cursor cursor = mActivity.getContentResolver().query
					    (
					           uri,
					           projection,
					           "video_id=" + localVideo.mediaId,
					           null,
					           null
					    );
					if(cursor!=null&&cursor.moveToNext()){
						localVideo.thumbPath = cursor.getString(0);
					}
					if(cursor!=null)cursor.close();
					// Falls back to a file under APP_TMP_PATH named by the media ID, which is
					// created below if it does not exist.
					if (localVideo.thumbPath==null) {
						//系统没有提供缩图，则自己创建
						localVideo.thumbPath = MyEnvironment.APP_TMP_PATH+localVideo.mediaId;
					}
					if(localVideo.thumbPath!=null){
						// Set for every popped video, since thumbPath is non-null at this point.
						existChange = true;
						File file = new File(localVideo.thumbPath);
						if (!file.exists()) {
							// A thumbnail is requested from BitmapHelper only when the file is
							// missing.
							Bitmap bitmap = mBitmapHelper.getThumbnail(localVideo.mediaId);
							if (bitmap!=null) {
								//有可能已存在缩图
								if(!file.exists()){
									if(!file.getParentFile().exists()){
										// mkdir creates just the last directory level, so the
										// grandparent must already exist.
										file.getParentFile().mkdir();
									}
									Helper.bmpOutput(bitmap, file);
								}
								bitmap.recycle();
							}
						}
						
					}
					
				}
				// Same message number that LoadThumbnailService sends when its thumbnails are
				// ready.
				if(existChange)
					mHandler.sendEmptyMessage(201);
			}	
		}	
	}
}
