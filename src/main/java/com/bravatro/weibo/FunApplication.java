/*
 * Application subclass that, on process start, saves the base context in a static field and in
 * cache slot CACHE_INDEX_Context, initialises MyEnvironment from it and starts LoadImgHandler. It
 * also holds a small object array as a process-wide cache indexed by the CACHE_INDEX constants. On
 * low memory it asks BaseFrameUser to clear history.
 */
package com.bravatro.weibo;

import android.content.Context;

import com.bravatro.weibo.clientService.LoadImgHandler;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.quatanix.App;

public class FunApplication extends App{
	public static Context _BaseContext;
	public static final int CACHE_INDEX_CacheService = 0;
	public static final int CACHE_INDEX_DatabaseHelper = 1;
	public static final int CACHE_INDEX_Context = 2;
	public static final int CACHE_INDEX_DOWNLOAD_RECEIVER = 3;
	/**
	 * The cache has five slots but only indexes 0–3 have names; an index outside 0–4 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private Object[] _cache = new Object[5];
	public void onCreate() {
		super.onCreate();
		_BaseContext = this.getBaseContext();
		setCache(CACHE_INDEX_Context, _BaseContext);
		
		MyEnvironment.context = _BaseContext;
		MyEnvironment.initEnvirment();
		
		LoadImgHandler.get();//初发图片加载事件
		Logger.w("Application onCreate....pid:" + android.os.Process.myPid());
	}
	public void onLowMemory(){
		Logger.w("Application onLowMemory....pid:" + android.os.Process.myPid());
		BaseFrameUser.instance.clearHistoryLeveVisible();
	}
	public static FunApplication getApplication(){
		// Returns null until onCreate has set _BaseContext.
		return (FunApplication)(_BaseContext==null ? null : _BaseContext.getApplicationContext());
	}	
	public void setCache(int pos, Object o){
		_cache[pos] = o;
	}
	public Object getCache(int pos){
		return _cache[pos];
	}
}
