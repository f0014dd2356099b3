/*
 * Keeps a queue of video uploads, stored both in Publish_Table and in mList, and takes each one
 * through setup, chunked posting, finish and then publishing as a blog or a letter. startTransfer
 * fills up to MAX_THREAD worker slots with entries claimed by getNextRunable, and each worker
 * pulls the next ready entry when it finishes its current one. A Timer task refreshes the progress
 * estimates, restarts entries whose back-off has passed, and stops itself and AndroidService once
 * nothing is waiting. A connectivity receiver clears the back-off when the network returns. State
 * changes go to an optional Handler and are written into ModelVideoDB, and the timer task and the
 * workers lock the same service monitor that guards the queue.
 */
package com.bravatro.weibo.clientService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.model.Letter;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.AbstractService;
import com.bravatro.weibo.service.AndroidService;
import com.bravatro.weibo.service.LibraryService;
import com.bravatro.weibo.service.PublishService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.ModelVideoDB;
import com.bravatro.weibo.store.PublishDB;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton upload queue that runs at most MAX_THREAD uploads at once. A timer polls progress
 * and restarts deferred entries.
 */
public class TransferService {
	/**
	 * Bounds three retry counts: the exeTransfer attempts made by run(), and the setup and
	 * other-failure counts inside exeTransfer.
	 */
	static final int HTTP_TRY=3;
	/**
	 * Five minutes, used both as the back-off for deferred entries and as the slow timer period
	 * once no upload is running.
	 */
	static final int NEXT_TIME_INTERVAL=5*60*1000;
	static final int MAX_THREAD=2;
	/**
	 * closeService sets this to null, so the next getService builds a fresh instance and reloads
	 * the table.
	 */
	private static TransferService _service;
	Timer mTimer;
	/**
	 * The period the current timer was scheduled with; startTimerCheck compares against it to
	 * decide whether to reschedule.
	 */
	int mTimerPeriod;
	/**
	 * Counts timer ticks in a row that found nothing running or ready; once it passes 3 the timer
	 * is stopped.
	 */
	int mNullCheckCount;
	/**
	 * In-memory copy of Publish_Table; new entries go in at index 0.
	 */
	List<PublishObject> mList;
	PublishDB mPublishDB;
	/**
	 * Holds MAX_THREAD slots; startTransfer refills any slot that Helper.isActive reports as not
	 * active, including null slots.
	 */
	TransferThread[] mThreads;
	Handler mHandler;
	ConnectionChangeReceiver mReceiver;
	/**
	 * The first call builds the instance and runs init, which may already start uploads.
	 */
	public static TransferService getService(){
		if(_service==null){
			_service=new TransferService();
			_service.init();
		}
		return _service;
	}
	/**
	 * Completed or given-up rows are pruned only when the queue holds more than 20 entries.
	 */
	public static void closeService(){
		if(_service!=null){
			// requestStop only sets flags and aborts the service calls, so workers may still be
			// winding down after _service is cleared below.
			_service.stopTransferThread();
			synchronized (_service) {
				if(_service.mTimer!=null){
					_service.mTimer.cancel();
					_service.mTimer=null;
					AndroidService.stopThis();//stop service
				}
				if(_service.mReceiver!=null){
					_service.mReceiver.unRegistListen();
				}
			}
			int size=_service.mList.size();
			for(PublishObject object:_service.mList){
				if(size>20 && object.mRunningType<=PublishObject.RUN_TYPE_ERR){
					DatabaseHelper.getInstance().delete("Publish_Table", object.ID);
				}
			}
			_service=null;
		}
	}
	public void boot(){
		
	}
	/**
	 * No thread survives a restart, so entries left running go back to waiting. Rows already
	 * published are removed from the table but stay in mList for this session.
	 */
	private void init(){
		mPublishDB=new PublishDB();
		// Loads the persisted queue; its rows carry the IDs used everywhere else in this class.
		mList=mPublishDB.getPublish(-1);
		mThreads=new TransferThread[MAX_THREAD];
		if(mList.size()>0){
			for(PublishObject object : mList){
				if(object.mRunningType==PublishObject.RUN_TYP_RUNING){
					object.mRunningType=PublishObject.RUN_TYP_WAIT;
				}else if(object.mRunningType==PublishObject.RUN_TYPE_OK){
					DatabaseHelper.getInstance().delete("Publish_Table", object.ID);
				}
				// A length of 0 means none was recorded, so the file size is taken instead; a
				// missing file still yields 0.
				if(object.mLen==0){
					object.mLen=(int) new File(object.mStorePath).length();
				}
			}
			// Paused entries are not restarted automatically.
			if(isExistWaiting()){
				startTransfer();
			}
		}
	}
	public void setHandler(Handler handler){
		mHandler=handler;
	}
	/**
	 * Clears the handler only when the caller passes the one currently set, so a detaching screen
	 * cannot remove a handler that a newer screen installed.
	 */
	public void setEmptyHandler(Handler handlerIf){
		if(mHandler==handlerIf){
			mHandler=null;
		}
	}
	public synchronized boolean isActive(){
		if(mThreads!=null){
			for (int i = 0; i <MAX_THREAD; i++) {
				if(Helper.isActive(mThreads[i])){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * For each idle slot, claims the next ready entry, and stops at the first idle slot for which
	 * none is ready. With two idle slots and one ready entry, slot 0 gets it and slot 1 breaks the
	 * loop.
	 */
	public synchronized void startTransfer() {
				for (int i = 0; i <MAX_THREAD; i++) {
					if(!Helper.isActive(mThreads[i])){
						PublishObject object=getNextRunable();
						if(object!=null){
							TransferThread thread=new TransferThread(object);
							thread.start();
							mThreads[i]=thread;
						}else{
							break;
						}
					}
				}
				// Entries still in back-off count here too, which keeps a 1-second timer alive so
				// they are picked up once mNextRunAt passes.
				if(isExistActive()){
					startTimerCheck(1000);
		}
	}
	/**
	 * Called when connectivity returns; any real timestamp in mNextRunAt is reset to 0 so the
	 * remaining back-off is skipped.
	 */
	private  synchronized void startWaitingTransfer(){
		if(mList.size()>0){
			for(PublishObject object:mList){
				if(object.mNextRunAt>1000){
					object.mNextRunAt=0;
				}
			}
			startTransfer();
		}
	}
	/**
	 * Signals each active worker but does not wait for it to end.
	 */
	private void stopTransferThread(){
		if(mThreads!=null){
			for (int i = 0; i <MAX_THREAD; i++) {
				if(Helper.isActive(mThreads[i])){
					mThreads[i].requestStop();
				}
			}
		}
	}

	
	
	/**
	 * Returns true only when the queue row is inserted and the video row update succeeds.
	 */
	public boolean addTransfer(ModelVideo modelVideo,PublishObject.Param param){
		PublishObject object=new PublishObject();
		object.mFileType=PublishObject.FILE_TYPE_EXIST;
		object.mStorePath=modelVideo.storePath;
		object.visibility = param.visibility;
		object.toUids = param.toUids;
		object.syncAccs = param.syncAccs;
		object.lbsInfo = param.lbsInfo;
		object.urlVal=param.urlVal;
		modelVideo.releaseStatus=ModelVideo.RELEASE_STATUS_ING;
		// The limit becomes 600000 ms only when the video is longer than the entry's current
		// mDurMax.
		if(modelVideo.duration>object.mDurMax){
			object.mDurMax=600000;//600 sec
		}
		int transferid=addTransfer(object);
		if(transferid!=-1){
			modelVideo.transferId=transferid;
			modelVideo.publishObject=object;
			ModelVideoDB videoDB=new ModelVideoDB();
			if(videoDB.update(modelVideo)){//完成
				// Message 3 carries the transfer id and release status, and sendHandlerMsg also
				// writes that status into ModelVideoDB.
				sendHandlerMsg(3, transferid, ModelVideo.RELEASE_STATUS_ING);
				return true;
			}
			// The error status marks that the queue row exists but the video row was not updated.
			modelVideo.releaseStatus=ModelVideo.RELEASE_STATUS_ERR;//数据库写库出错
		}
		return false;
	}
	
	/**
	 * The row is inserted first so that its database id becomes object.ID; on -1 nothing is queued
	 * and no transfer starts.
	 */
	private int addTransfer(PublishObject object) {
		int id=DatabaseHelper.getInstance().insert("Publish_Table", mPublishDB.getContentValus(object));
		if(id!=-1){
			synchronized (this) {
				object.ID=id;
				// getNextRunable scans from the front, so the newest waiting entry is started
				// first.
				mList.add(0, object);
			}
			Logger.w("addTransfer:"+object.mStorePath);
			startTransfer();
		}
		return id;
	}

	//等待记录开始上传
	public boolean waitTransferStarted(PublishObject publishObject,int waitTime){
		if(publishObject.mPostId==null){
			try {
				synchronized (publishObject) {
					publishObject.wait(waitTime);
				}
				return publishObject.mPostId!=null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
		return true;
	}
	/**
	 * Stops the worker that holds the id, removes the entry, deletes its row, reports
	 * RELEASE_STATUS_NOT, and cancels the server post when a post id is known. The delete and the
	 * message happen even when no entry matches.
	 */
	public synchronized void cancelTransfer(int id){
		PublishObject destObject=null;
		if(mThreads!=null){
			for (int i = 0; i <MAX_THREAD; i++) {
				if(mThreads[i]!=null){
					PublishObject object=mThreads[i].getRunningObject();
					if(object!=null && object.ID==id){
						mThreads[i].requestStop();
						// Clearing the slot lets the startTransfer call below reuse it while the
						// stopped thread winds down.
						mThreads[i]=null;
						destObject=object;
						break;
					}
				}
			}
			if(destObject==null){
				for(PublishObject object:mList){
					if(object.ID==id){
						destObject=object;
						break;
					}
				}
			}
			if(destObject!=null){
				mList.remove(destObject);
				startTransfer();
			}
			
			DatabaseHelper.getInstance().delete("Publish_Table", id);
			sendHandlerMsg(3, id, ModelVideo.RELEASE_STATUS_NOT);
			final String postid=destObject!=null?destObject.mPostId:null;
			if(postid!=null){
				// The server cancel runs on its own thread so the network call is made outside the
				// service lock.
				new Thread(){
					@Override
					public void run() {
						new PublishService().cancel(postid);
					};
				}.start();
			}
		}
	}
	/**
	 * Writes the whole entry back to its row by ID.
	 */
	private void saveTransfer(PublishObject object){
		DatabaseHelper.getInstance().update("Publish_Table",object.ID, mPublishDB.getContentValus(object));
	}
	/**
	 * Looks up the entry the same way as cancelTransfer, but keeps it: it marks the entry paused,
	 * saves it, and refills the freed slot.
	 */
	public synchronized void pauseTransfer(int id){
		PublishObject destObject=null;
		if(mThreads!=null){
			for (int i = 0; i <MAX_THREAD; i++) {
				if(mThreads[i]!=null){
					PublishObject object=mThreads[i].getRunningObject();
					if(object!=null && object.ID==id){
						mThreads[i].requestStop();
						mThreads[i]=null;
						destObject=object;
						break;
					}
				}
			}
		}
		if(destObject==null){
			for(PublishObject object:mList){
				if(object.ID==id){
					destObject=object;
					break;
				}
			}
		}
		if(destObject!=null){
			destObject.mRunningType=PublishObject.RUN_TYP_PAUSE;
			saveTransfer(destObject);
			startTransfer();
		}
	}
	/**
	 * Sets the entry to waiting with no delay and starts a transfer; the table is not written
	 * here.
	 */
	public synchronized void continueTransfer(int id){
		for(PublishObject object:mList){
			if(object.ID==id){
				object.mRunningType=PublishObject.RUN_TYP_WAIT;
				object.mNextRunAt=0;
				startTransfer();
				Logger.w("click continueTrasfer,"+object.mPostId);
				break;
			}
		}
	}
	/**
	 * Marks the entry's file type as FILE_TYPE_RECORDED and saves it; an unknown id is ignored.
	 */
	public synchronized void recordOver(int id){
		PublishObject object=getObject(id);
		if(object!=null){
			object.mFileType=PublishObject.FILE_TYPE_RECORDED;
			saveTransfer(object);
		}
	}
	/**
	 * Linear search of mList; returns null when the id is absent.
	 */
	public PublishObject getObject(int id){
		for(PublishObject object:mList){
			if(object.ID==id){
				return object;
			}
		}
		return null;
	}
	/**
	 * Fills the caller's list, cleared first, so the UI iterates a copy instead of mList.
	 */
	public synchronized List<PublishObject> getTransfersClone(List<PublishObject> ls){
		ls.clear();
		for(PublishObject object:mList){
			if(object.mRunningType!=PublishObject.RUN_TYPE_OK)//发布成功的不需显示
			ls.add(object);
		}
		return ls;
	}
	
	/**
	 * Returns null, not an empty list, when no letter upload targets uid.
	 */
	public synchronized List<PublishObject> getPublishingMsgVideo(long uid){
		List<PublishObject> ls=null;
		for(PublishObject object:mList){
			// toUids is parsed as a single id when it is matched against uid.
			if(object.visibility==VBlog.VISIBILITY_LETTER && Helper.parseLong(object.toUids)==uid){
				if(ls==null) ls=new ArrayList<PublishObject>(1);
				ls.add(object);
			}
		}
		return ls;
	}
	/**
	 * Marking the entry as running under the lock keeps two threads from taking the same entry.
	 */
	private synchronized PublishObject getNextRunable(){
		for(PublishObject object:mList){
			// An entry is ready when it is waiting and its mNextRunAt has passed; a value of 0
			// means ready at once.
			if(object.mRunningType==PublishObject.RUN_TYP_WAIT && System.currentTimeMillis()>=object.mNextRunAt){
				object.mRunningType=PublishObject.RUN_TYP_RUNING;
				sendHandlerMsg(201,-1,-1);
				return object;
			}
		}
		return null;
	}
	/**
	 * True while any entry is waiting, even one still in back-off, or running.
	 */
	private synchronized boolean isExistActive(){
		for(PublishObject object:mList){
			if(object.mRunningType==PublishObject.RUN_TYP_WAIT || object.mRunningType==PublishObject.RUN_TYP_RUNING){
				return true;
			}
		}
		return false;
	}
	private synchronized boolean isExistWaiting(){
		for(PublishObject object:mList){
			if(object.mRunningType==PublishObject.RUN_TYP_WAIT){
				return true;
			}
		}
		return false;
	}
	/**
	 * Uses the same readiness test as getNextRunable but claims nothing.
	 */
	private synchronized boolean isExistWaitRunable(){
		for(PublishObject object:mList){
			if(object.mRunningType==PublishObject.RUN_TYP_WAIT && System.currentTimeMillis()>=object.mNextRunAt){
				return true;
			}
		}
		return false;
	}
	
	//true:finish
	//false:继续
	private boolean checkBlogPublish(PublishObject object){
		ModelVideoDB videoDB=new ModelVideoDB();
		ModelVideo videoObj=videoDB.getVideo(object.ID);
		if(videoObj!=null){
			// Only videos still marked as publishing or failed are published here.
			if(videoObj.releaseStatus==ModelVideo.RELEASE_STATUS_ING || videoObj.releaseStatus<=ModelVideo.RELEASE_STATUS_ERR){
				AbstractService serviceDo=null;
				boolean ret;
				if(object.visibility==VBlog.VISIBILITY_LETTER){//send letter
					 serviceDo=new UserService();
					 String urlParam="post_id="+HttpUrl.encode(object.mPostId);
					 if(object.urlVal!=null)
						 urlParam+="&"+object.urlVal;
					 ret=((UserService)serviceDo).sendLetter(videoObj.des, Helper.parseLong(object.toUids), urlParam)!=-1;
					 if(ret){
						String key="VideoWaitLetter_"+object.toUids+"_";
						List<Letter> lsLetters;
						// 600000L is passed along with the key; when nothing comes back, a new
						// list is started.
						List<?> ls=XmlCache.get().getValues(key, 600000L);
					    if(ls==null){
					    	lsLetters=new ArrayList<Letter>();
					    }else{
					    	lsLetters=(List<Letter>)ls;
					    }
	               		Letter letterVideo=object.getVideoLetter();
	               		letterVideo.publishingAgent=null;
	               		if(videoObj.duration==0){
	                    	videoObj.duration=AppHelper.getDuration(videoObj.storePath);
	                    }
	               		// Duration is in milliseconds, so 12500 gives a videoLen of 12.
	               		letterVideo.videoLen=videoObj.duration/1000;
	               		// The letter id comes from the message_id element of the response XML.
	               		letterVideo.id=Helper.parseLong(Helper.getXmlContent(serviceDo.getXml(), "message_id"));
	               		
	               		lsLetters.add(letterVideo);	
	               		XmlCache.get().put(key, lsLetters, true);
						XmlCache.get().expireCache("Letter_"+object.toUids+"_");
					}
				}else{
					serviceDo=new PublishService();
					String coverImgId=null;
					if(videoObj.videoCover!=null && videoObj.videoCover.length()>0){
						File file=new File(videoObj.videoCover);
						// The cover is uploaded only when its file is over 1000 bytes; a missing
						// file has length 0 and is skipped.
						if(file.length()>1000){
							byte[] bytes=FileIO.readFile(file);
							coverImgId=((PublishService)serviceDo).uploadVideoProfile(bytes, object.mPostId);
						}
					}
					ret=((PublishService)serviceDo).publish(object.mPostId, videoObj, object);
					// An error code of 40082 is treated as a successful publish.
					if(!ret && serviceDo.isErr("40082")){
						ret=true;
					}
					// The library commit happens only for public blogs that have both a library id
					// and a blog id.
					if(videoObj.libraryID>0 && videoObj.blogID>0 && object.visibility==VBlog.VISIBILITY_ALL){
						new LibraryService().commit(videoObj.libraryID,videoObj.blogID);
					}
					if(videoObj.blogID>0 && coverImgId!=null){
						((PublishService)serviceDo).publishCover(videoObj.blogID, coverImgId);
					}
				}
				// A failure that is not a server error leaves the entry running, so run() defers
				// it with setWaitStatus for another try.
				if(!ret){
					if(serviceDo.isServerErr()){
						sendHandlerMsg(3, object.ID, ModelVideo.RELEASE_STATUS_ERR);
						object.mRunningType=PublishObject.RUN_TYPE_ERR;//服务器异常错误,标志为放弃
						object.mStatusDes=serviceDo.getErrDes();
					}
					return false;
				}else{
					
					// On success the row and the queue entry are removed before the video is
					// marked RELEASE_STATUS_ED.
					DatabaseHelper.getInstance().delete("Publish_Table", object.ID);
					synchronized (this) {
						mList.remove(object);
					}
					videoObj.releaseStatus=ModelVideo.RELEASE_STATUS_ED;
					videoDB.updateAfterPublishOk(videoObj);
					sendHandlerMsg(3, object.ID, ModelVideo.RELEASE_STATUS_ED);
				}
			}
		}else{
			Logger.d("can not find the video in modelVideoDB,maybe doing by transferid="+object.ID);
		}
		return true;
	}
	/**
	 * A transferId of -1 skips the database write. The handler is copied first so that a
	 * concurrent setEmptyHandler cannot null it between the check and the send.
	 */
	private void sendHandlerMsg(int msg_what,int transferId,int releaseStatus){
		if(transferId!=-1){
			ModelVideoDB videoDB=new ModelVideoDB();
			videoDB.update(transferId, releaseStatus);
		}
			Handler handler=mHandler;
			if(handler!=null){
				handler.obtainMessage(msg_what, transferId, releaseStatus).sendToTarget();
			}
	}
	/**
	 * Defers the next try to 299000 ms after now, then registers the connectivity receiver so a
	 * reconnect can end the wait early.
	 */
	private void setWaitStatus(PublishObject object){
		object.mNextRunAt=System.currentTimeMillis()+NEXT_TIME_INTERVAL-1000;
		object.mRunningType=PublishObject.RUN_TYP_WAIT;
		if(mReceiver==null){
			mReceiver=new ConnectionChangeReceiver();
		}
		mReceiver.registListen();
	}
	/**
	 * Reschedules only when the period changes. Creating a new timer also starts AndroidService,
	 * and the first run comes one period after scheduling.
	 */
	private synchronized void startTimerCheck(int period) {
		if(mTimer!=null){
			if(mTimerPeriod!=period){
				mTimer.cancel();
				mTimer=null;
			}
		}
		if(mTimer==null){
			AndroidService.startThis(1);//start service
			mTimer=new Timer();
			mTimer.scheduleAtFixedRate(new CheckTimerTask(),(long) period, period);
			mTimerPeriod=period;
		}
	}
	/**
	 * True while any worker has not terminated. Without a handler it returns at the first such
	 * worker and skips the estimate.
	 */
	private boolean refreshRunningProgress(){
		boolean ret=false;
		if(mThreads!=null){
			for (int i = 0; i <MAX_THREAD; i++) {
				if(mThreads[i]!=null && mThreads[i].getState()!=Thread.State.TERMINATED){
					if(mHandler==null){
						return true;
					}else{
						mThreads[i].refreshTrace();//取评估剩余秒数
						ret=true;
					}
				}
			}
		}
		return ret;
	}
	public class CheckTimerTask extends TimerTask{

		/**
		 * If a worker is running, it sends a progress message. If an entry is ready, it starts
		 * transfers. Otherwise it counts an idle tick, and either stops everything or slows the
		 * timer to five minutes.
		 */
		@Override
		public void run() {
			synchronized (TransferService.this) {
				if(refreshRunningProgress()){//遍历数据更新评估时间
					sendHandlerMsg(201,-1,-1);
				}else if(isExistWaitRunable()){
					mNullCheckCount=0;
					startTransfer();//有任务等待运行，但计时器的间隔太长，重新安排任务，
				}else{
					mNullCheckCount++;
					// For an entry deferred by setWaitStatus, the first idle tick moves the timer
					// to 300000 ms. Because the back-off is 299000 ms, the next tick finds the
					// entry ready.
					if((mList.size()==0 || mNullCheckCount>3 || !isExistWaiting()) && mTimer!=null){
						mTimer.cancel();
						mTimer=null;
						mNullCheckCount=0;
						AndroidService.stopThis();//stop service
						if(mReceiver!=null){
							mReceiver.unRegistListen();
						}
					}else if(mTimerPeriod!=NEXT_TIME_INTERVAL){
						startTimerCheck(NEXT_TIME_INTERVAL);
					}
				}
			}
		}	
	}
	private class ConnectionChangeReceiver extends BroadcastReceiver{
		/**
		 * Holds the last network state seen, so a new broadcast can be recognised as a change.
		 */
		int netState;
		private boolean registed;
		public void onReceive(Context context, Intent intent) {
			int state=NetManager.checkNetState();
			// Deferred entries restart only on a change into the connected state, the state the workers treat
			// as usable, and not on repeated broadcasts.
			if(state==NetManager.NET_STATUS_CONNECTED){
				if(netState!=state){
					TransferService.this.startWaitingTransfer();
				}
			}
			netState=state;
		}
		
		/**
		 * Registers at most once. It records the current state first, so a network that is already
		 * connected does not count as a change.
		 */
		public void registListen() {
			if(!registed){
				netState=NetManager.checkNetState();
				MyEnvironment.context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
				registed=true;
			}
		}
		
		/**
		 * Unregisters only when registered, since Android's unregisterReceiver throws for a
		 * receiver that is not registered.
		 */
		public void unRegistListen() {
			if(registed){
				MyEnvironment.context.unregisterReceiver(this);
			}
			registed=false;
		}
		
	}

	/**
	 * Uploads its entry, publishes it, then claims the next ready entry until none is left or it
	 * is stopped.
	 */
	private class TransferThread extends Thread{
		/**
		 * Compared through isErr: ERR_RE_SETUP clears mPostId so the next pass runs setup again,
		 * and the two abort codes are handled at finish.
		 */
		final String ERR_RE_SETUP="40095";
		final String ERR_ABORT_1="40098";
		final String ERR_ABORT_2="40099";
		PublishObject mObject;
		FileInputStream mFileIstream;
		boolean mStop=false;
		PublishService mPublishService;
		/**
		 * File size read at the start of exeTransfer and reset to 0 in its finally block;
		 * refreshTrace does nothing while it is 0.
		 */
		long mFileLen;
		/**
		 * Baseline time and index for the speed estimate in refreshTrace.
		 */
		long timeStart;
		long indexStart;
		public TransferThread(PublishObject object){
			mObject=object;
			mPublishService=new PublishService();
		}
		public PublishObject getRunningObject(){
			return mObject;
		}
		public void requestStop(){
			mStop=true;
			mPublishService.requestStop();
			mPublishService.stopPublishUploading();
			Logger.w("upload requestStop...");
		}
		/**
		 * The stream was skipped to mIndex, so bytes read equal mFileLen minus available().
		 * Remaining seconds equal remaining bytes times elapsed seconds, divided by bytes read
		 * since the baseline. For a 10000000-byte file with the baseline at 2000000 and 4000000
		 * read after 10 s, the estimate is 6000000*10/2000000 = 30 s.
		 */
		public void refreshTrace(){
			if(mFileLen==0 || mObject==null || mFileIstream==null){
				return;
			}
			try {
				int val=(int)(mFileLen-mFileIstream.available());
				// The estimate never drops below the index the server last confirmed.
				mObject.mEvaluateRunningIndex=(val<mObject.mIndex?mObject.mIndex:val);
				if(timeStart==0){
					timeStart=System.currentTimeMillis();
					indexStart=mObject.mEvaluateRunningIndex;
				}else{
					long timeStay=(System.currentTimeMillis()-timeStart)/1000;
					if(mObject.mEvaluateRunningIndex>indexStart && timeStay>0){
						mObject.mEvaluateTime=(int)((mFileLen-val)*(timeStay)/(mObject.mEvaluateRunningIndex-indexStart));
					}
				}
				if(mObject.mLen==0) mObject.mLen=(int) mFileLen;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		@Override
		public void run() {
			int nTry=0;
			while(mObject!=null && !mStop){
					int netState=NetManager.checkNetState();
					// Without a connection the entry is deferred and this thread ends; the timer
					// or the receiver restarts it later.
					if(netState!=NetManager.NET_STATUS_CONNECTED){
						setWaitStatus(mObject);
						break;
					}
				// Steps below 3 still need the upload; exeTransfer sets mStep to 3 after a
				// successful finish.
				if(mObject.mStep<3){
					if(nTry<HTTP_TRY && !exeTransfer()){
						nTry++;
						continue;
					}
				}
				if(nTry>=HTTP_TRY){
					// After HTTP_TRY failed attempts the entry is abandoned if the network works
					// and a user is logged in; otherwise it is only deferred.
					if(NetManager.testConnectNet() && CacheService.logined()){//多次重试后 ，标志为放弃
						mObject.mRunningType=PublishObject.RUN_TYPE_ERR;
					}else{
						setWaitStatus(mObject);
					}
				}
				Logger.d("PublishObject return runningType ="+mObject.mRunningType);
				if(mObject.mRunningType==PublishObject.RUN_TYP_RUNING){//blog发布
					if(checkBlogPublish(mObject)){//finish
						mObject.mRunningType=PublishObject.RUN_TYPE_OK;
					}else if(mObject.mRunningType==PublishObject.RUN_TYP_RUNING){//exe has finished,change runningType value
						setWaitStatus(mObject);
					}
				}
				saveTransfer(mObject);
				// States at or below RUN_TYPE_ERR are reported with message 3, and the running
				// type is sent as the status.
				if(mObject.mRunningType<=PublishObject.RUN_TYPE_ERR){
					sendHandlerMsg(3,mObject.ID,mObject.mRunningType);
				}
				sendHandlerMsg(201,-1,-1);
				nTry=0;
				// The next entry is claimed under the service lock; a stopped worker claims none.
				synchronized (TransferService.this) {
					mObject=mStop?null:getNextRunable();
				}
			}
		}

		/**
		 * Returns true when the upload finished or the entry stopped running (abandoned, paused), and
		 * false to let run() retry. An exception returns false unless a stop was requested.
		 */
		private boolean exeTransfer(){
			// Passed to post, so after the first abort at finish the file is uploaded again with
			// CRC.
			boolean withCRC=false;
			File file=new File(mObject.mStorePath);
			int nSetupTry=0;
			// Counts server errors and failed skips; at 10 the entry is abandoned.
			int nServerExplitTry=0;
			int nOtherTry=0;
			// A positive index returned by the last post is used in place of a trace call on the
			// next pass.
			int postRetIndex=-1;
			int postEvaluateIndex=-1;
			boolean bRet;
			mFileLen=file.length();
			if(!file.exists() || mFileLen==0){
				Logger.e("upload file not exist."+file.getAbsolutePath());
				mObject.mRunningType=PublishObject.RUN_TYPE_ERR;
				return true;
			}
			try {
				while(!mStop){
					// Checked at the top of each pass: too many setups or server errors abandon
					// the entry, too many other failures return false so run() counts a try, and a
					// state change such as a pause ends the loop.
					if(nSetupTry>=HTTP_TRY || nServerExplitTry>=10){
						mObject.mRunningType=PublishObject.RUN_TYPE_ERR;
						return true;
					}else if(nOtherTry>=HTTP_TRY){
						return false;
					}else if(mObject.mRunningType!=PublishObject.RUN_TYP_RUNING){
						return true;
					}
					if(mObject.mPostId==null){
						PublishObject ret=mPublishService.setup(mObject);
						if(ret!=null && ret.mPostId!=null){
							mObject.mPostId=ret.mPostId;
							mObject.mPostUrl=ret.mPostUrl;
							mObject.mIndex=ret.mIndex;
							postRetIndex=-1;
							saveTransfer(mObject);
							// Counts successful setups, so the third fresh setup, for example
							// after repeated ERR_RE_SETUP responses, abandons the entry on the
							// next pass.
							nSetupTry++;
							nOtherTry=0;
							nServerExplitTry=0;
							// Wakes callers blocked in waitTransferStarted, but only for entries
							// where containWXShare is true.
							if(mObject.containWXShare()){
								synchronized (mObject) {
									mObject.notifyAll();
								}
							}
						}else if(mPublishService.isServerErr()){
							nServerExplitTry++;
							continue;
						}else{
							nOtherTry++;
							continue;
						}
					}else{//post
						int traceIndex=postRetIndex>0?postRetIndex:mPublishService.trace(mObject.mPostId);
						postRetIndex=-1;
						if(traceIndex>=0){
							postEvaluateIndex=-1;
							// A trace that shows no progress counts as an other failure, so three
							// in a row return false.
							if(mObject.mIndex!=traceIndex){
								mObject.mIndex=traceIndex;
								saveTransfer(mObject);
								nOtherTry=0;
							}else{//没能跟踪上传记录
								nOtherTry++;
							}
						}else if(mPublishService.isErr(ERR_RE_SETUP)){
							mObject.mPostId=null;
							continue;
						}else if(mPublishService.isServerErr()){
							nServerExplitTry++;
							continue;
						}else{
							nOtherTry++;
							continue;
						}
					}
					if(mStop){break;}
					if(mObject.mIndex<mFileLen){//post
						Helper.closeInputStream(mFileIstream);
						mFileIstream=new FileInputStream(file);
						long skiped=mFileIstream.skip(mObject.mIndex);
						// A short skip is counted with the server errors.
						if(skiped!=mObject.mIndex){
							Logger.e("upload inpustream skip err.."+mObject.mIndex);
							nServerExplitTry++;
							continue;
						}
						postRetIndex=mPublishService.post(mObject.mPostUrl,mObject.mPostId,mObject.mIndex,(int)(mFileLen-mObject.mIndex),mFileIstream,withCRC);
						if(postRetIndex<0){
							// Records how far the stream was read (plus one), and the finally
							// block raises mIndex to it if that is larger.
							postEvaluateIndex=(int)(mFileLen-mFileIstream.available())+1;
						}
					}else if(mObject.mIndex>=mFileLen){//finish
						// Reached once the server has acknowledged the whole file.
						bRet=mPublishService.finish(mObject,null);
						if(bRet){
							mObject.mStep=3;
							saveTransfer(mObject);
							return true;
						}else if(mPublishService.isErr(ERR_RE_SETUP)){
							mObject.mPostId=null;
						}else if(mPublishService.isErr(ERR_ABORT_1) || mPublishService.isErr(ERR_ABORT_2)){
							String msg=mPublishService.getErrDes();
							// A message containing 超过限制 ends the entry as over the limit. Otherwise the first
							// abort is retried once with CRC, and a second abort abandons the
							// entry.
							bRet=msg!=null && msg.indexOf("超过限制")!=-1;
							if(!bRet){
								Logger.e("finish err file:"+mObject.mStorePath+" ret index:"+mObject.mIndex);
								AsyncRLogger.getLogger().put(AsyncRLogger.ACT_UPLOAD_FINISH_ERR,new String[]{mObject.mStorePath,mObject.mPostId+" crc:"+withCRC});
							}
							// The post id is cleared in both cases, so a retry starts again from
							// setup.
							mObject.mPostId=null;
							if(withCRC || bRet){
								mObject.mRunningType=bRet? PublishObject.RUN_TYPE_ERR_MAX : PublishObject.RUN_TYPE_ERR;
								mObject.mStatusDes=msg;
								return true;
							}
							withCRC=true;//try again
						}else if(mPublishService.isServerErr()){
							nServerExplitTry++;
						}else{
							nOtherTry++;
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				
			}finally{
				// Closes the stream, zeroes mFileLen so refreshTrace stops, and keeps the further
				// of the confirmed and estimated indexes.
				Helper.closeInputStream(mFileIstream);
				mFileLen=0;
				if(postEvaluateIndex>mObject.mIndex){
					mObject.mIndex=postEvaluateIndex;
				}
			}
			// Reached after a stop or an exception; it returns true only when a stop was
			// requested.
			return mStop;
		}
	}
}
