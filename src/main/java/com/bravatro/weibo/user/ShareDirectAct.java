/*
 * Receives a video file path from another app, turns it into a ModelVideo, records it in
 * ModelVideoDB and opens the publish screen, handing the video over through CacheService under
 * "LocalVideo". onCreate does the work through pathSelect; onResume counts resumes so the activity
 * closes once the user comes back from the publish screen.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravatro.weibo.blog.PublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.store.ModelVideoDB;

import java.io.File;
import java.io.IOException;

/**
 *  处理来自其他应用的视频分享消息,直接进入视频发布页面.
 */
public class ShareDirectAct extends Activity {
	
	/**
	 * The first onResume follows onCreate; a second one means the user has returned, so the
	 * activity finishes.
	 */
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
		  finish();
	}
	
	protected void pathSelect() {
		
		//软件未启动, 缓存一个默认用户
		if( !CacheService.logined() )
	      CacheService.getService().cacheDefaultUser();

		//启动视频发布窗口
		ModelVideo video = getModelVideo();
		if( video!=null )
		{
			ModelVideoDB db = new ModelVideoDB();
			db.delete(video.storePath);
			db.insert(video);
			Intent intent = new Intent(this, PublishAct.class);
		
			CacheService.set("LocalVideo", video);
			startActivity(intent);
		}else
		{
			finish();
		}
		
	}
	
	//从其他应用切换过来,读取分享的视频
	private ModelVideo getModelVideo()
	{
		
		String mediaPath = getIntent().getStringExtra("MediaPath");
		ModelVideo video = null;
		if( mediaPath!=null )
		{
		 File file = new File(mediaPath);
		 if( isAppPrivateFile(file) )
			 return null;
		 video = new ModelVideo();
		 video.storePath = mediaPath;
		 video.name = file.getName();
		 video.length = (int)file.length();
		 
		 // Files of 1000 bytes or less, missing files (File.length gives 0), and paths inside the
		 // app's data directory yield null, which makes pathSelect finish.
		 if(video.length<=1000)
			 video=null;
		}
		
		return video;
	}
	
	private boolean isAppPrivateFile(File file)
	{
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// Canonical paths resolve links and ".." before comparing, and the separator suffix
			// keeps a sibling such as dataDir + "x" from matching. An IOException counts as
			// private, so the file is rejected.
			return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}
	
	

}
