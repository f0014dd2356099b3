/*
 * Manages video downloads as a singleton queue. addLoading builds a DownLoadObject from a VBlog,
 * and start runs it as a DownloadRunnable on a cached thread pool. Every status change posts
 * message 302 to the registered Handler and saves the list in XmlCache under "DownloadQueue".
 * checkBoot reads that saved list once to resume items. Runnables report through
 * notifyDownloadOver, which drops the list and the pool once it is empty. checkInit must run
 * before either is used, and it recreates them after release.
 */
package com.bravatro.weibo.clientService;

import android.os.Handler;

import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.component.ConnectionChangeReceiver;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.http.HttpDonwload;
import com.bravatro.weibo.http.Transport;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.video.MediaSannerClient;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 视频下载服务
 */
public class DownLoadService {
	public final static String DOWN_FILE_PREFFIX ="Vbuy";
	private final static String CACHE_TAG = "DownloadQueue";
	protected Handler mHandler;
	private ConnectionChangeReceiver mConnectionReceiver;
	private List<DownLoadObject> mListItems ;
	private ExecutorService mExecutorService;
	private static DownLoadService _instanceSingle;	
	private boolean isInited; //已开始
	
	private DownLoadService(){
	}
	public static DownLoadService getThis(){
		if(_instanceSingle==null){
			_instanceSingle = new DownLoadService();
		}
		return _instanceSingle;
	}
	/**
	 * 检查启动下载， 程序初次调用
	 */
	public void checkBoot(){
		if(!isInited){
			isInited = true;
			// This reads back the list that notifyStatusChange saved. Finished items were already
			// removed before saving.
			List<DownLoadObject> ls = (List<DownLoadObject>)XmlCache.get().getValues(CACHE_TAG);
			if (ls!=null && ls.size()>0) {
				bootStart(ls);
			}
		}
	}
	/**设置下载回调*/
	public void setHandler(Handler handler){
		mHandler = handler;
	}
	/**
	 * 添加下载，并开始
	 * @param blog
	 */
	public synchronized void addLoading(VBlog blog){
		checkInit();
		DownLoadObject item = new DownLoadObject();
		String name = blog.des;
		if(name!=null && name.length()>10){
			name = name.substring(0,10);
		}
		// Example: a description of "a" fails the 2-character minimum and becomes "视频下载" plus a
		// timestamp.
		if(name==null || name.length()<2){//视频片名显示至少2个文字
			name = "视频下载"+Helper.getFileNameTimeStamp();
		}
		item.name = name; //视频描述作为文件名称,限制10个字符
		item.downloadUrl = AppHelper.formatPlayUrl(blog.videoUrl, "wifi");
		item.thumbUrl = blog.vProfile;
		String fileName = Helper.getFileNameTimeStamp();
		// The ".tmp" suffix marks an unfinished file. The runnable strips it after a successful
		// download.
		item.savePath = MyEnvironment.PATH_CAMERA + DOWN_FILE_PREFFIX+fileName+".mp4.tmp";		
		mListItems.add(item);
		// start is not synchronized itself, but here it runs inside addLoading's lock.
		start(item);
		AsyncRLogger.getLogger().put(AsyncRLogger.ACT_VIDEO_DOWNLOAD, blog.vId+"");
	}
	/**
	 * 获取当前运行项
	 * @param toList
	 */
	public synchronized void getRunning(List<DownLoadObject> toList){
		toList.clear();
		if (mListItems!=null) {
			toList.addAll(mListItems);
		}else{
			Logger.d("getRunning,but running download list is null.");
		}
	}
	
	/**
	 * 暂停下载
	 * @param item
	 */
	public synchronized void pause(DownLoadObject item){
		checkInit();
		// Items restored as paused by bootStart have no command, because the field is transient
		// and they were never started.
		if(item.command!=null){
			item.command.stop();
		}
		item.status = Status.S_PAUSE;
		notifyStatusChange(item);
	}
	public synchronized void stop(DownLoadObject item){
		checkInit();
		if(item.command!=null){
			item.command.stop();
		}
		// The runnable, once stopped, reports with forceStop true, so notifyDownloadOver only runs
		// the empty-list release check.
		mListItems.remove(item);
		notifyStatusChange(item);
	}
	/**
	 * 开始下载
	 * @param item
	 */
	public void start(DownLoadObject item){
		checkInit();
		DownloadRunnable commRunnable = new DownloadRunnable(item);
		mExecutorService.execute(commRunnable);
		item.command = commRunnable;
		item.status = Status.S_RUNING;
		notifyStatusChange(item);
	}
	/**
	 * 网络连接恢复
	 */
	private void startWithNetRestore(){
		checkInit();
		// Only items parked in S_WAIT after a network loss are restarted.
		for(DownLoadObject item : mListItems){
			if(item.status==Status.S_WAIT){
				DownloadRunnable commRunnable = new DownloadRunnable(item);
				mExecutorService.execute(commRunnable);
				item.command = commRunnable;
				item.status = Status.S_RUNING;
			}
		}
		
	}
	/**程序启动时恢复缓存的下载队列*/
	private void bootStart(List<DownLoadObject> ls){
		checkInit();
		for(DownLoadObject item : ls){
			// Every item not paused is restarted, including those saved in S_WAIT or S_ERR.
			if(item.status!=Status.S_PAUSE){
				DownloadRunnable commRunnable = new DownloadRunnable(item);
				mExecutorService.execute(commRunnable);
				item.command = commRunnable;
				item.status = Status.S_RUNING;}
		}
		mListItems.addAll(ls);
	}
	protected synchronized void notifyDownloadOver(DownLoadObject item, boolean forceStop){
		// A forced stop skips the removal and the broadcast; stop and pause have already notified.
		if(!forceStop){
			if(item.status==Status.S_OK){
				mListItems.remove(item);
			}
			notifyStatusChange(item);
		}
		//通知到最后一个项, 释放资源
		if(mListItems.size()==0){
			release();
		}
	}
	protected void notifyStatusChange(DownLoadObject item){
		Handler handler = mHandler;
		if (handler!=null) {
			// 302 carries a status change with the item, and 301 signals progress.
			handler.obtainMessage(302, item).sendToTarget();
		}
		if (mListItems!=null) {
			// The whole list is rewritten on every change. After release sets the list to null,
			// nothing is saved.
			XmlCache.get().put(CACHE_TAG, mListItems, true);
		}
	}
	private void checkInit(){
		if (mListItems==null) {//首次使用时初始化列表与线程池
			mListItems = new ArrayList<DownLoadObject>(3);
			mExecutorService = Executors.newCachedThreadPool();
		}
	}
	/**
	 * 下载过程网络断开
	 */
	protected synchronized void onNetErr(){
		// A single receiver is shared by every download that loses the network. Its onConnect
		// restarts all of the waiting items.
		if (mConnectionReceiver==null) {//释放此任务，添加监听,  连接成功继续下载
			mConnectionReceiver = new ConnectionChangeReceiver() {
				@Override
				protected void onConnect() {
					//网络连接恢复，注销监听并继续下载
					mConnectionReceiver.unRegistListen();
					mConnectionReceiver = null;
					startWithNetRestore();

				}
			};
			mConnectionReceiver.registListen();
		}
	}
	private void release(){
		// checkInit rebuilds both fields on the next use.
		mListItems = null;
		mExecutorService = null;
	}
	/**
	 * 下载项
	 */
	public static class DownLoadObject implements Serializable{
		private static final long serialVersionUID = -7230906402652703317L;
		/**
		 * Transient, so it is not saved. Resumed items get a fresh runnable.
		 */
		public transient DownloadRunnable command;
		public int status;
		public String name;
		public int length; //字节
		public int recevLen; //多少
		public String downloadUrl;
		
		public String savePath;
		public String thumbUrl; //视频图
		/**进度千分比*/
		public int getProgress(){
			// Example: length 2000000 and recevLen 500000 give 250. The 1000L keeps the product in
			// long; in int, 1000 times a recevLen over about 2.1 MB would overflow. An unknown
			// length reports 10, which is 1%.
			return length>0? (int)(1000L*recevLen/length) :10;
		}
	}
	/**
	 * 视频下载状态
	 */
	public static class Status{
		public static final int S_IDLE = 0;
		public static final int S_RUNING = 1;
		public static final int S_PAUSE = 2;
		public static final int S_WAIT = 3;
		public static final int S_OK = 4;
		public static final int S_ERR = -1;
	}
	class DownloadRunnable implements Runnable, Transport.TransportListener{
		private volatile HttpDonwload httpDonwload;
		/**
		 * stop sets this from another thread. run checks it before starting and between attempts.
		 */
		boolean forseStop;
		private DownLoadObject downLoadObject;
		public DownloadRunnable(DownLoadObject item){
			downLoadObject = item;
		}
		public void refreshProgress(){}
		public void stop(){
			if(httpDonwload!=null){
				httpDonwload.close();
			}else{
				Logger.e("stop runnable,but httpdownload is null.");
			}
			forseStop = true;
		}
		@Override
		public void run() {
			// A runnable stopped while still queued returns without reporting.
			if(forseStop)return;//防止列队阻塞
			httpDonwload = new HttpDonwload();
			boolean ret = false;
			// Up to three attempts, each rebinding the receiver to the same save path.
			for(int i=0; i<3; i++){
				httpDonwload.setReceiver(downLoadObject.savePath,true,this);
				ret = httpDonwload.download(downLoadObject.downloadUrl);
				if(ret){
					downLoadObject.status = Status.S_OK;
					String path = downLoadObject.savePath;
					// Drops the trailing 4 characters, so "...mp4.tmp" becomes "...mp4".
					path = path.substring(0, path.length()-4);
					File newFile = new File(path);
					File oldFile = new File(downLoadObject.savePath);
					oldFile.renameTo(newFile);
					downLoadObject.savePath = path;
					
					MediaSannerClient.getClient().scan(downLoadObject.savePath);
				
					break;
				}else {
					// If the network is lost, the item waits for the connectivity listener instead
					// of using up its retries.
					if(!NetManager.checkNetWork()){
						downLoadObject.status = Status.S_WAIT;
						onNetErr();
						break;
					}else{
						// The third failure on a working network marks the item S_ERR.
						if (i==2) {
							downLoadObject.status = Status.S_ERR;
							break;
						}
						if(forseStop){
							break;
						}
					}
				}
			}
			notifyDownloadOver(downLoadObject,forseStop);
		}
		
		@Override
		public void onChange(int byteLen) {
			downLoadObject.recevLen+=byteLen;
			byteChange+=byteLen;
			// 50<<10 is 51200 bytes. Progress is posted after each 50 KB, and the content length
			// is fetched on the first such threshold.
			if(byteChange>50<<10 ){//每50K更新一次
				byteChange = 0;
				Handler handler = mHandler;
				if(handler!=null && !forseStop){
					handler.sendEmptyMessage(301);
				}
				if(downLoadObject.length==0){
					downLoadObject.length = httpDonwload.getContentLenth();
				}
				
			}
		}
		/**
		 * Bytes counted since the last progress message.
		 */
		int byteChange;
	}

}
