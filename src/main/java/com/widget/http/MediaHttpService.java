/*
 * Runs a local NanoHTTPD server that plays a remote video while it caches to disk. setVideoUrl
 * either returns a finished ".ok" cache file or prepares a cache file and a ".bnd" bound file,
 * which a BoundArray uses to track the downloaded ranges. On each request, serve resolves the
 * redirect URL once and then streams through HttpFilterDownload from the requested range start.
 * onDestroyPost then either deletes the cache or renames a fully covered one to ".ok" so that
 * later calls find it.
 */
package com.widget.http;

import com.widget.LibApp;
import com.widget.Logger;
import com.widget.ViewHelper;
import com.widget.util.FileIO;
import com.widget.util.Helper;

import java.io.File;
import java.io.InputStream;

public class MediaHttpService extends NanoHTTPD
{
	/**
	 * Counts videos set up; shared by all instances and used to pick the port.
	 */
	static int INDEX_PALY;
	
	String mUrl;
	String mRedirectUrl;
	
	File mCacheFile;
	BoundArray mBoundArray;
	String mCachefileOk;
	boolean mSetedCleanCache;
	
	/**
	 * Example: INDEX_PALY 13 gives 9090 + 3*10 = 9120. setVideoUrl increments the counter only
	 * after this, so the port comes from the previous value.
	 */
	public MediaHttpService(){
		// port moves by 10 for each new video, cycling over 10 ports
		super( 9090 + INDEX_PALY % 10 * 10 );
	}
	
	/**
	 * 设置url获取播放地址
	 * @param url
	 * @return
	 * 		null 继续下载
	 * 		mCachefileOk 播放本地缓存
	 */
	public String setVideoUrl(String url){
		
		File path = new File(LibApp.CACHE_DIR,"PlayCache");
		if(path.exists() == false){
			path.mkdir();
		}
		//先读取ok 文件
		String hashName = Helper.getUrlHashFileName(url);
		File fileOk = new File(path,hashName+".ok");
		// A completed download is reused directly, and its time is refreshed so it counts as
		// recently used.
		if(fileOk.exists()){
			FileIO.setLastModified(fileOk);//fresh time
			mCachefileOk = fileOk.getPath();
			return mCachefileOk;//已下载完毕
		}
		
		File fileCache = new File(path,hashName);
		File fileBount = new File(path,hashName+".bnd");
		setCacheFile(fileCache,fileBount);
		
		INDEX_PALY++;
		
		mUrl = ViewHelper.formatPlayUrl(url);
		
		return null;
	}
	
	private void setCacheFile(File cacheFile,File boundFile){
		//校验cacheFile与boundFile一致性
		if(boundFile.length()>0 && cacheFile.length()==0){
			boundFile.delete();
			this.mBoundArray = null;
		}
		// The existing BoundArray is kept when it already belongs to this bound file, so its
		// ranges persist across calls.
		if(this.mBoundArray == null || !boundFile.equals(mBoundArray.getBoundFile())){
			this.mBoundArray = new BoundArray();
			this.mBoundArray.importBound(boundFile);
		}
		this.mCacheFile = cacheFile;
	}
	
	@Override
	public Response serve(IHTTPSession session) {
		final int[] rangeI = session.getRange();
		int rangeStart = 0;
		if(rangeI != null){
			rangeStart = rangeI[0];
			int rangeEnd = rangeI[1];
		}
		
		Response res = null;
		if(this.mCacheFile != null && this.mBoundArray != null){
			// The first request resolves the final URL with one redirect-only call, and later
			// requests reuse it.
			if(this.mRedirectUrl == null){
				HttpUrlClient httpClient = new HttpUrlClient();
				httpClient.setJustGetRedirect();
				httpClient.requestUrlOnce(this.mUrl);
				this.mRedirectUrl = httpClient.getRedirectUrl();
				if(this.mRedirectUrl == null){
					this.mRedirectUrl = this.mUrl;
				}
			}
			
			HttpFilterDownload httpDownload = null;
			try {
		
				httpDownload = new HttpFilterDownload();
				httpDownload.setCacheStore( this.mBoundArray,this.mCacheFile);
				if(rangeStart > 0){
					httpDownload.setRangeStart(rangeStart);
				}
				if( httpDownload.start(this.mRedirectUrl)==false ) {
					httpDownload.close();
					return null;
				}
				InputStream iss = httpDownload.getInputStream();
				if(iss == null || iss.available() == 0){
					//maybe 网络异常or本次任务被取消
					httpDownload.close();
					httpDownload = null;
					return null;
				}
				Status status = null;
				// Example: from byte 1000 of a 5000-byte video the reply is 206 with "bytes
				// 1000-4999/5000"; from byte 0 it is 200.
				if(rangeStart == 0){
					status = Status.OK;
				}
				else{
					status = Status.PARTIAL_CONTENT;
				}
				res = new Response(status,"video/mp4", iss);
				if(status == Status.PARTIAL_CONTENT){
					res.addHeader("Content-Range","bytes "+rangeStart+"-"+(httpDownload.getContentLenAll()-1)+"/"+httpDownload.getContentLenAll());
				}
				res.addHeader("Content-Length", String.valueOf(iss.available()));
				return res;
		
			} catch (Exception e){
				
				Logger.e(e);
			}
			
			return null;
		}
		else{
			Logger.e("HttpService  cachefile may had been completed,you should usd play local cache directly.");
			return null;
		}
	}

	@Override
	public String getServUrl() {
		return this.mRedirectUrl!=null ? mRedirectUrl:this.mUrl;
	}

	@Override
	public void onDestroyPost(){

		if(mSetedCleanCache ){//清除缓存
			if(this.mCacheFile != null){
				this.mCacheFile.delete();
			}
			if(this.mBoundArray != null){
				this.mBoundArray.delBoundFile();
			}
		}
		//缓存完整时改名为.ok文件
		else {
			if(this.mBoundArray != null && this.mCacheFile != null ){
				// Renames only when the ranges cover the whole file length, giving the name that
				// setVideoUrl and getCacheFile look for.
				boolean isAllNow = this.mBoundArray.isAllFile((int)this.mCacheFile.length()) ;
				if(isAllNow){
					this.mCacheFile.renameTo(new File(this.mCacheFile.getPath()+".ok"));
					this.mBoundArray.delBoundFile();
				}
			}

		}

	}
	
	public void delCache(){
		// For a completed cache, removing the 3-character ".ok" suffix gives the base cache path
		// and its ".bnd" file, which are removed too. Otherwise deletion is deferred to
		// onDestroyPost through mSetedCleanCache.
		if(this.mCachefileOk != null && this.mCachefileOk.length()>10){
			FileIO.deleteFile(mCachefileOk);
			FileIO.deleteLastModifyFile(new File(mCachefileOk));
			//delete source and bound file
			FileIO.deleteFile(mCachefileOk.substring(0, mCachefileOk.length()-3));
			FileIO.deleteFile(mCachefileOk.substring(0, mCachefileOk.length()-3)+".bnd");
		} else {
			mSetedCleanCache = true;
		}
		Logger.d("delcache for video "+mCacheFile+"-"+mCachefileOk);
	}
	
	/**
	 * Same path rule as setVideoUrl, so callers can check for a finished cache without a service.
	 */
	public static File getCacheFile(String url) {
		File path = new File(LibApp.CACHE_DIR,"PlayCache");
		if(path.exists() == false){
			path.mkdir();
		}
		String hashName = Helper.getUrlHashFileName(url);
		return new File(path,hashName+".ok");
	}
	
}
