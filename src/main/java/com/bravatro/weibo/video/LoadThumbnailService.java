/*
 * Queues video paths whose cached thumbnail file is missing, asks the media scanner to scan them,
 * and when no scan is left pending copies each video's media-library thumbnail into a file named
 * by the video's ID. drawView fills the stack and map and opens the scanner connection. The inner
 * client drains the stack when it connects and after each completed scan, and keeps count of scans
 * still outstanding. When the stack is empty and that count is zero, it disconnects, runs
 * copyThumbnail over every path ever queued, and sends message 201 to the handler if one is set.
 */
package com.bravatro.weibo.video;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.BitmapHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.ModelVideo;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 用MediaScannerConnection的scanFile扫描视频文件，全部扫描完成后
 * 从媒体库取得缩图并保存到PATH_CAMERA目录。
 */

public class LoadThumbnailService {
	BitmapHelper mBitmapHelper;
	Method methodGetThumbnails;
	Stack<String> mStack;
	Handler mHandler;
	/**
	 * Keys are store paths and values are video IDs; entries are never removed, so a path is
	 * queued at most once per instance and copyThumbnail revisits every entry each time it runs.
	 */
	Map<String,Integer> map ;
	MediaScannerConnection  mediaScanConn = null;
	VideoScannerClient client = null;
	/**
	 * Number of scanFile calls not yet reported back through onScanCompleted; it is changed only
	 * through the synchronized addCount.
	 */
	int count;
	Activity mActivity;
	public LoadThumbnailService(Activity activity){
		mActivity = activity;
		mBitmapHelper = new BitmapHelper(mActivity.getContentResolver());
	}
	
	/**
	 * Runs lazily the first time drawView needs a scan; mStack still being null marks that none of
	 * these objects exist yet, which is why release checks mediaScanConn for null.
	 */
	private void initial(){
		mStack = new Stack<String>();
		map = new ConcurrentHashMap<String, Integer>();
		client = new VideoScannerClient();
		mediaScanConn = new MediaScannerConnection(mActivity,client);
	}
	
	public void release(){
		if (mediaScanConn!=null) {
			if (mediaScanConn.isConnected()) 
				mediaScanConn.disconnect();	
		}
	}
	
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	
	public void drawView(ImageView view,ModelVideo localVideo){
		// Below API level 5 the placeholder is always shown and no scan is queued.
		if(MyEnvironment.API_LEVEL<5){
			view.setImageResource(R.drawable.video_profile);
		}else{
			// The cached thumbnail is PATH_CAMERA followed by the video ID, the same name
			// copyThumbnail writes to.
			Drawable drawable = Drawable.createFromPath(MyEnvironment.PATH_CAMERA+localVideo.ID);
			if(drawable!=null){
				view.setImageDrawable(drawable);
			}else{
				view.setImageResource(R.drawable.video_profile);
				if(!Helper.isNullEmpty(localVideo.storePath)){
					if (mStack==null) {
						initial();
					}
					// The map doubles as a duplicate guard, so a path already queued or scanned is
					// not pushed again.
					if(!map.containsKey(localVideo.storePath)){
						mStack.push(localVideo.storePath);
						map.put(localVideo.storePath, localVideo.ID);
						// If the connection is already up, the pushed path is instead scanned when
						// the next onScanCompleted drains the stack.
						if (!mediaScanConn.isConnected()) {
							mediaScanConn.connect();
						}
					}
				}
			}
		}
	}
	
	private synchronized void addCount(int interval){
		count += interval;
	}
	
	private void copyThumbnail(){
		Set<Map.Entry<String,Integer>> set = map.entrySet();
		// Only the media row ID is read; the Audio constant names the same _ID column used by the
		// video table.
		String[] projection = { MediaStore.Audio.Media._ID };
		for(Map.Entry<String,Integer> entry :set){
			String path = entry.getKey();
			int id =  entry.getValue().intValue();
			String selection = "_data=?";
			String[] selectionArgs = new String[] { path };
			Cursor cursor = mActivity.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, 
					selection, selectionArgs, null);
			// Only the first matching row is used; with no row, no thumbnail file is written for
			// that path.
			if(cursor!=null&&cursor.moveToNext()){
				int mediaId = cursor.getInt(0);
				Bitmap bitmap = mBitmapHelper.getThumbnail(mediaId);
				if(bitmap!=null){
					File fileDest = new File(MyEnvironment.PATH_CAMERA+id);
					Helper.bmpOutput(bitmap, fileDest);
					bitmap.recycle();
				}
				
			}
			if(cursor!=null)cursor.close();
		}
	}

	class VideoScannerClient implements MediaScannerConnection.MediaScannerConnectionClient{

		@Override
		public void onMediaScannerConnected() {
			while(!mStack.empty()){
				mediaScanConn.scanFile(mStack.pop(), "video/3gp");
				addCount(1);
			}
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			addCount(-1);
			// Example: two paths are queued before connecting, so count becomes 2; the first
			// completion leaves 1 and returns, and the second leaves 0 with an empty stack, so the
			// copy runs.
			if (!mStack.empty()||(count!=0)) { //还有新加入或未完成的扫描时继续扫描，全部完成后再取缩图
				while(!mStack.empty()){
					mediaScanConn.scanFile(mStack.pop(), "video/3gp");
					addCount(1);
				}
				return;
			}
			mediaScanConn.disconnect();
			
			copyThumbnail();
			if (mHandler!=null) {
				mHandler.obtainMessage(201).sendToTarget();
			}
		}
	
	}
}
