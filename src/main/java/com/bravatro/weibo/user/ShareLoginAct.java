/*
 * Handles a video shared from another app: if no user is logged in it rebuilds one from the saved
 * account in Prefers, or sends the user to InitialAct when none is saved, then resolves the shared
 * content URI to a file path and opens the camera effect screen for it. onResume counts resumes;
 * on the second one the user has come back, so it opens ModelVideoAct and closes.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bravatro.weibo.InitialAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.video.CameraEffectAct;
import com.bravatro.weibo.video.ModelVideoAct;

import java.io.File;
import java.io.IOException;

public class ShareLoginAct extends Activity {
	
	String shareFlag;
	
	int resumeCount=0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pathSelect();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		resumeCount ++;
		
		if( resumeCount>1 )
		  {
			startActivity(new Intent(this, ModelVideoAct.class));
			finish();
		  }
	}
	
	protected void pathSelect() {
		
		//软件未启动, 使用保存的账号缓存登录用户
		if( !CacheService.logined() )
		{
		    Prefers prefers = Prefers.getPrefers();
			String[] loginUsers = prefers.getLoginAccount();
			
			// Entries 0 and 1 are user name and password; without both no cached login can be
			// built, so the app starts from its initial screen instead.
			if( loginUsers[0]==null || loginUsers[1]==null )
			{
				startActivity(new Intent(this, InitialAct.class));
				finish();
				return;
			}
			
			LoginUser loginUser = new LoginUser();
			// The token is a fixed string here, and uid falls back to -1 when no "Uid" preference
			// exists.
			loginUser.userTocken = "token_unknow";
			loginUser.uid = prefers.getValue("Uid", -1);
			loginUser.nickName = prefers.getValue("Nick");
			loginUser.user = loginUsers[0];
			loginUser.pw = loginUsers[1];
			loginUser.accountId = loginUsers[2];
			
			CacheService.getService().cacheUser(loginUser);
		}
		//启动视频特效窗口
		String path = getMediaPath();
		if( path!=null )
		{
			ModelVideoDB db = new ModelVideoDB();
			db.delete(path);
			ModelVideo video = ModelVideo.getModel(path, true, true);
			CameraEffectAct.startAct(this, video, false);
		}else
		{
			finish();
		}
	}
	
	private String getMediaPath()
	{
		
		  Intent intent = getIntent();
		  Bundle extras = intent.getExtras();  
	 
		  
	    // Only an EXTRA_STREAM URI with the "content" scheme is resolved; any other intent returns
	    // null and the activity finishes.
	    if(extras.containsKey(Intent.EXTRA_STREAM))
	    {
	        Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
		    
	        if (uri.getScheme().equals("content"))  {
	        	
	        	 Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
	        	 String path = null;
	        	  if(cursor != null)     { 
	        	      if (cursor.moveToFirst())       { 
	        	       // The file path comes from the "_data" column of the first row; a missing
	        	       // column, empty cursor or null cursor leaves path null.
	        	       int column_index =  cursor.getColumnIndex("_data"); 
	        	       if (column_index >= 0)
	        	           path = cursor.getString(column_index); 
	 
	        	      }     
	        	      cursor.close(); 
	        	      cursor = null;
	        	  }
	        	  // Paths inside the app's own data directory are rejected, checked on canonical
	        	  // paths as in isAppPrivateFile below.
	        	  if( path!=null && isAppPrivateFile(new File(path)) )
	        		  path = null;
	        	  return path;
	        }
	      
	    }
		
		return null;
	}
	
	private boolean isAppPrivateFile(File file)
	{
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	

}
