/*
 * Builds the local video list in the background by reading video rows from the platform media
 * store, newest first, and merging them with the app's own video table, matched by file path.
 * getVideos removes empty or missing files from both the media store and the disk. It copies ids,
 * names, descriptions and publish state from matching table rows. It then adds table rows the
 * media store lacks and sends their paths for a media scan. The result goes into mListData, and a
 * toast text is set when nothing was found.
 */
package com.bravatro.weibo.video;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.VideoColumns;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.store.PublishDB;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class LoadVideoAsync extends LoaderAsyncTask {
	VideoAdapter mAdapter;
	Context mContext;
	List<String> mListScaning;
	
	public LoadVideoAsync(Context act,VideoAdapter adapter) {
		super(act,R.string.txt_refreshing,true);
		mAdapter=adapter;
		mContext=act;
		mListAdapter=mAdapter;
		setNullService();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// getVideos returns null when the media-store query gives no cursor, and an empty list
		// when no row survives; either case runs the SD card status check.
		mListData=getVideos();
		if(mListData==null || mListData.isEmpty()){
			MyEnvironment.checkSdCardStatus("model video act...");
		}
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// The empty-list text is set before calling the base step, so that step sees it.
		if(Helper.isNullList(mListData)){
			mToastStr="您当前还没有视频，赶快拍摄吧！";
		}
		super.onPostExecute(result);
	}
		
	private List<ModelVideo> getVideos(){
		Cursor c=null;
		String[] proj={MediaColumns._ID,
				MediaColumns.TITLE,
				MediaColumns.DATA,
				VideoColumns.DURATION,
				VideoColumns.SIZE,
				MediaColumns.DATE_MODIFIED,
				};
		// Sorting by modification time descending puts the newest rows first. Rows later inserted
		// at index 0 end up above them in reverse order: publishing rows dated 30, 20, 10 come out
		// as 10, 20, 30.
		c=mContext.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaColumns.DATE_MODIFIED+" desc");
		if(c!=null){
			List<ModelVideo> listDb=new ArrayList<ModelVideo>(c.getCount());
			ModelVideoDB modelDB=new ModelVideoDB();
			PublishDB pubDB=new PublishDB();
			
			// Each matched entry is removed from this map as the cursor is walked, so whatever is
			// left afterwards is known only to the local table.
			Map<String, ModelVideo> mapDb=modelDB.getVideos();
			
			while(c.moveToNext()){
				ModelVideo model=new ModelVideo();
				// ID -1 and an unknown releaseStatus mark a video with no database row, unless a
				// match below overwrites them.
				model.ID=-1;
				model.mediaId=c.getInt(0);
				model.name=c.getString(1);
				model.storePath=c.getString(2);
				model.duration=c.getInt(3);
				model.length=c.getInt(4);
				// A modification time of zero or less makes initOk false; for an ordinary row this
				// sends the path for a new scan and moves the row to the front.
				boolean initOk=c.getLong(5)>0;
				model.releaseStatus=ModelVideo.RELEASE_STATUS_UNKNOW;
				// Rows with no positive duration or no path are skipped without being added, which
				// shows up in the expect/reality warning after the loop.
				if(model.duration>0 && model.storePath!=null){
					File file=new File(model.storePath);
					// File.length reports 0 for a missing file, so a row whose file is gone is
					// deleted even when the store recorded a size.
					if(model.length==0 || !file.exists()){
						model.length=(int)file.length();
						if(model.length==0){
							// Drop empty or missing files from the media store and disk
							mContext.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "_id=?",
	                      		  new String[] { new StringBuilder().append(model.mediaId).toString() });

							file.delete();
							continue;
						}
					}
					model.timeAt=file.lastModified();
					
					if(mapDb!=null && mapDb.size()>0){
						
						ModelVideo localmodel = mapDb.remove(model.storePath);
						if(localmodel!=null){
							model.ID=localmodel.ID;
							model.transferId=localmodel.transferId;
							model.releaseStatus=localmodel.releaseStatus;
							model.name=localmodel.name;
							model.des=localmodel.des;
						}						
					}	
					// A row still marked publishing is checked against its publish record. A
					// missing record becomes an error, and a failed record has its state copied.
					// Either change is saved.
					if(model.releaseStatus==ModelVideo.RELEASE_STATUS_ING){
						PublishObject object=pubDB.getPublishByid(model.transferId);
						if(object==null || object.mRunningType<=PublishObject.RUN_TYPE_ERR){
							model.releaseStatus=object!=null?object.mRunningType:ModelVideo.RELEASE_STATUS_ERR;
							modelDB.update(model);
						}
					}
					
					// Rows that are neither publishing nor at or below the error level keep cursor
					// order at the end; publishing and error rows go to the front.
					if(model.releaseStatus!=ModelVideo.RELEASE_STATUS_ING && model.releaseStatus>ModelVideo.RELEASE_STATUS_ERR){
						if(!initOk){							
							MediaSannerClient.getClient().scan(model.storePath);
							listDb.add(0,model);
						}else
							listDb.add(model);
					}else
						listDb.add(0, model);
				}
			}
			
			if(c.getCount() > listDb.size()){
				Logger.w("loadvideo expect="+c.getCount()+" reality="+listDb.size());
			}
			c.close();
			
			// Videos known to the local database but not to the media store
			if(mapDb!=null && mapDb.size()>0){
				List<String> scannings = new LinkedList<String>();
				for(ModelVideo model:mapDb.values()){					
					if(model.storePath!=null){
						File file=new File(model.storePath);
						// Table-only rows whose file still has data are kept and scanned in one
						// batch call. Rows with no path, or with an empty or missing file, lose
						// their Video_Table row instead.
						if(file.length()>0){
							model.timeAt=file.lastModified();
							listDb.add(0, model);
							scannings.add(model.storePath);
							
						}else
							DatabaseHelper.getInstance().delete("Video_Table", model.ID);
					}else
						DatabaseHelper.getInstance().delete("Video_Table", model.ID);
				}
				if(scannings.size() > 0){
					MediaSannerClient.getClient().scan(scannings);
				}
				return listDb;
			}
			return listDb;
		}
		return null;		
	}
}
