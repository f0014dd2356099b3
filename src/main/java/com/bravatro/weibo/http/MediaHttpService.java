/*
 * Runs a local HTTP server on port 9090 that feeds a video player from a disk cache and fills gaps
 * from the network. setVideoUrl comes first: it either returns the path of a finished ".ok" cache
 * file to play directly, or returns null after choosing a partial cache file, its bound record and
 * the network URL for the current connection type. serve then answers each Range request from the
 * cache when the BoundArray holds that start, and otherwise through HttpFilterDownload, which is
 * handed the same BoundArray and cache file. On stop, onDestroyPost deletes or finalizes the
 * cache.
 */
package com.bravatro.weibo.http;

import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.InputStream;

public class MediaHttpService extends NanoHTTPD {

	/**
	 * Shared by all instances and counts setVideoUrl calls that go to the network. It is checked
	 * before it is incremented, so cleanup runs on the 1st, 11th, 21st such call.
	 */
	static int INDEX_PALY=0;
	BoundArray mBoundArray;
	File mCacheFile;
	String mVideoMime;
	String mUrl;

	boolean mSetedCleanCache;
	/**
	 * Start offset of the previous request and how many times in a row it has repeated; serve uses
	 * them to leave the cache after the same start arrives three times.
	 */
	int mLastRangeStart;
	int mRepeatRangeStartCount;
	
	public MediaHttpService() {
		super(9090);
	}

	public String setVideoUrl(String url){
		String sRet=null;
		String curNetType=NetManager.getTelNetWrokType();
		File fVideoPath=new File(MyEnvironment.APP_TMP_PATH,"PlayCache");
		if(!fVideoPath.exists()){
			fVideoPath.mkdir();
		}

		String fname=Helper.getUrlHashFileName(url);
		// A finished cache is searched by network suffix: wifi first, then 3g, then 2g only when
		// the current network reports 2g. The first existing ".ok" file wins.
		File fMin=new File(fVideoPath,fname+"_"+"wifi"+".ok");
		if(fMin.exists()){
			sRet=fMin.getPath();
		}else{
			fMin=new File(fVideoPath,fname+"_"+"3g"+".ok");
			if(fMin.exists()){
				sRet=fMin.getPath();
			}else{
				if(curNetType=="2g"){
					fMin=new File(fVideoPath,fname+"_"+"2g"+".ok");
					if(!fMin.exists()){fMin=null;}
				}else{
					fMin=null;
				}
			}
		}

		if(fMin!=null){//already exist
			mCacheFile=fMin;
			FileIO.setLastModified(fMin);
			sRet=fMin.getPath();
		}else{//need to provide a net url
			// The partial name carries the network type, so for a hash "abc" and type wifi the
			// cache is "abc_wifi" and its record "abc_wifi.bnd". A later ".ok" rename then
			// produces the "abc_wifi.ok" that the lookup above searches for.
			fname=fname+"_"+curNetType;
			setCacheFile(new File(fVideoPath,fname)
			,new File(fVideoPath,fname+".bnd"));

			if(INDEX_PALY%10==0){//每10次算1次
				final File dir=fVideoPath;
				new Thread(){
					public void run(){
						// Trims the cache directory on a background thread, passing clearExpire a
						// limit of 200*1024*1024 bytes.
						FileIO.clearExpire(dir, 200*1024*1024);
					}
				}.start();
			}
			INDEX_PALY++;
			mUrl=AppHelper.formatPlayUrl(url,curNetType);

			// Null tells the caller to play through this server instead of a local file.
			sRet=null;
		}
		
		return sRet;
	}

	/**
	 * A bound record that has data while the cache file is empty is deleted and reloaded fresh. An
	 * existing BoundArray is also replaced whenever it belongs to a different bound file.
	 */
	private void setCacheFile(File playerCache,File bundFile){

		if(bundFile.length()>0 && playerCache.length()==0){
			bundFile.delete();
			mBoundArray=null;
		}
		if(mBoundArray==null || !bundFile.equals(mBoundArray.getBoundFile())){
			mBoundArray=new BoundArray();
			mBoundArray.importBound(bundFile);
		}
		mCacheFile=playerCache;
	}

	/**
	 * Each request updates the repeat tracking and then picks the cache or the network. It returns
	 * null when no cache is set up, when the start lies past the cache file's end, when the
	 * download fails or yields nothing, or on an exception.
	 */
	@Override
	public Response serve(IHTTPSession session) {
		Response response = null;
		int rangeStart=0,rangeEnd=0;
		// A missing Range header leaves start and end at 0, which is answered like a request from
		// the beginning, with status 200.
		int[] range=parseRange(session.getHeaders().get("range"));
		if(range!=null){
			rangeStart=range[0];
			rangeEnd=range[1];
		}
		
		if(mCacheFile!=null && mBoundArray!=null){
			
			// mLastRangeStart starts at 0, so a first request from 0 already counts as a repeat.
			if(mLastRangeStart==rangeStart){
				mRepeatRangeStartCount++;
			}else{
				mRepeatRangeStartCount=0;
			}
			mLastRangeStart=rangeStart;
			if(mRepeatRangeStartCount>=3){//如果相同的range被查询3次，启用网络查询
				// A fully cached file never needs the network, so the repeat count is reset and
				// the cache path stays in use.
				if(mBoundArray.isAllFile((int)mCacheFile.length()))mRepeatRangeStartCount=0;
			}
			
			if(MyEnvironment.API_LEVEL>=9 && MyEnvironment.API_LEVEL<=14 ){
				//删除不完整的缓存记录
				if(!mBoundArray.isAllFile((int)mCacheFile.length()))mBoundArray.clear();
			}
			try{
				// The cache is read only when BoundArray.isExist(rangeStart, 153600) holds and the
				// same start has not repeated three times.
				if(mBoundArray.isExist(rangeStart, 153600) && mRepeatRangeStartCount<3){
					int leftLen=mBoundArray.legthOfBlock(rangeStart);
					// Clips to an explicit end: for bytes=100-199 with 500 cached bytes from 100,
					// leftLen becomes 100. An open end (-1) keeps the full block length.
					if(rangeEnd>rangeStart && leftLen>(rangeEnd-rangeStart+1)){
						leftLen=rangeEnd-rangeStart+1;
					}
					
					if(mCacheFile.length()-rangeStart>=1){
						BoundFileInputStream fis = new BoundFileInputStream(mCacheFile,leftLen);
		                if(rangeStart>0)fis.skip(rangeStart);
		                
		                if(mVideoMime==null){mVideoMime="video/mp4";}
		                response=newFixedLengthResponse(rangeStart==0?Response.Status.OK:Response.Status.PARTIAL_CONTENT,mVideoMime,fis,leftLen);
		                
		                // The end is inclusive: start 100 with 100 bytes gives "bytes 100-199/",
		                // followed by the cache file's current length.
		                response.addHeader("Content-Range", "bytes "+rangeStart +'-'+(rangeStart+leftLen-1)+ '/'+mCacheFile.length());
	                }else{
	                	response=null;
	                	Logger.e("HttpService  cachefile len="+mCacheFile.length()+",rangeStart="+rangeStart);
	                }
	                
				}else{
					
					// On a cache miss the player's Range header is forwarded unchanged to the
					// download.
					HttpFilterDownload httpDl=new HttpFilterDownload();
					if(mCacheFile!=null){//cachefile不会为null
						httpDl.setCacheStore(mBoundArray, mCacheFile);
					}
					if(range!=null){
						httpDl.addHeader("Range", session.getHeaders().get("range"));
					}
					if(httpDl.start(mUrl)){
						HeaderGroup headers=httpDl.getHeaders();
						InputStream isFilter=httpDl.getInputStream();
						// available() decides both whether anything can be sent and the fixed
						// length declared to the player.
						if(isFilter==null || isFilter.available()==0){
			                response=null;
			                httpDl.close();
						}else{
			                int iStatus=httpDl.getStatus();
			                String mimeType=headers.getHeader("Content-Type");
			                
			                response=newFixedLengthResponse(Response.Status.lookup(iStatus),mimeType,isFilter,isFilter.available());
			                if(iStatus==206 || iStatus==416){//206返回部分时必须有，416空记录时也必须有
				                String tmp=headers.getHeader("Content-Range");
				                if(tmp!=null){response.addHeader("Content-Range", tmp);}
			                }
						}
					}else{
		                response=null;
		                httpDl.close();
					}
				}
    		}catch(Exception e){
    			// Any failure while reading the cache or setting up the download turns into a null
    			// response.
    			e.printStackTrace();
    			response = null;
    		}
		}else{
			Logger.e("HttpService  cachefile may had been completed,you should usd play local cache directly.");
			response = null;
		}
		
		return response;
	}
	
	/**
	 * The server is shut down first, and the cache files are settled afterwards.
	 */
	@Override
	public void stop() {
		super.stop();
		onDestroyPost();
	}

	/**
	 * Turns "bytes=100-199" into {100,199} and "bytes=100-" into {100,-1}. A header of any other
	 * form gives null, and a part that is not a number throws NumberFormatException.
	 */
	static int[] parseRange(String range) {
		if (range == null || !range.startsWith("bytes=")) return null;
		String[] se = range.substring(6).split("-", -1);
		return new int[]{Integer.parseInt(se[0].trim()), se.length > 1 && se[1].trim().length() > 0 ? Integer.parseInt(se[1].trim()) : -1};
	}

	/**
	 * With delCache set, FileIO.deleteLastModifyFile is called for the cache file, and then the
	 * cache file and its bound file are deleted. Otherwise a cache whose record covers the whole
	 * file is renamed with ".ok" added, and setVideoUrl finds it on a later call.
	 */
	public void onDestroyPost() {
		
		if(mSetedCleanCache){
			File cf=mCacheFile;
			if(cf!=null){
				FileIO.deleteLastModifyFile(cf);
				cf.delete();
			}
			if(mBoundArray!=null)mBoundArray.delBoundFile();
		}else{
			//将cachefile重命名为.ok 如果boundarray记录的文件已全部下载完
			if(mBoundArray!=null && mCacheFile!=null && mBoundArray.isAllFile((int)mCacheFile.length())){
				mCacheFile.renameTo(new File(mCacheFile.getPath()+".ok"));
				mBoundArray.delBoundFile();
			}
		}
	}

	/**
	 * 设置后在服务销毁时删除本次播放的缓存文件及其记录
	 */
	public void delCache(){
		mSetedCleanCache=true;
	}
}
