/*
 * Runs the periodic background checks for the signed-in user. A singleton owns a Timer whose task
 * fires every "CheckInterval" minutes (default 5). Each run first uses the time since the last
 * setActive call to decide whether to mark the app as exited or to skip. It then polls
 * notifications, upgrades, sync accounts, ads and events. bOnced holds back one-time work until
 * the first run that gets past the idle and network checks.
 */
package com.bravatro.weibo.clientService;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.VEvent;
import com.bravatro.weibo.service.AppService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 固定任务：检查通知、检查更新、同步帐号、广告、事件等
 */
public class CheckService {
	/**
	 * Created lazily by getThis with no locking.
	 */
	static CheckService service;
	public DynamicProcessor mDynamicProcessor;
	Timer mTimer ;
	/**最后一次活动时间*/
	long activeTime;
	/**
	 * 连续无操作,标记为退出
	 */
	boolean bAsExited;
	int userId;
	/**
	 * stopService clears this so the next timer repeats the first-run work.
	 */
	boolean bOnced; //准备第一次扫描
	/**
	 * 无操作时已跳过的检查次数
	 */
	int skipCount; 
	private CheckService(){
		mTimer = null;
		activeTime=System.currentTimeMillis();
		mDynamicProcessor = new DynamicProcessor();
	}
	public static CheckService getThis(){
		if(service==null){
			service = new CheckService();
		}
		return service;
	}
	
	public void setActive(){
		activeTime = System.currentTimeMillis();
		if(bAsExited){
			bAsExited = false;
		}
	}
	public DynamicInfo getDynamicInfo(){
		return mDynamicProcessor.getCurDynamicInfo();
	}
	/**
	 * A different uid stops the running timer first, so the new user starts with bOnced false. The
	 * same uid with a live timer does nothing. The id is narrowed to int.
	 */
	public void startService(long uid){
		if(userId!=uid){
			stopService();
			userId = (int)uid;
		}
		if(mTimer==null){
			mTimer = new Timer();
			long interval = Prefers.getPrefers().getValue("CheckInterval", 5);
			// The first run fires at once. The period is minutes times 60000 ms, so the default 5
			// gives 300000 ms.
			mTimer.scheduleAtFixedRate(new MyTimerTask(), 0, interval*60000);
		}
	}
	public void stopService(){
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
		bOnced = false;
		mDynamicProcessor.cancelAllNotice();
	}
	private void doAsExit(){
		BaseFrameUser.savePersistBeforeLeave();
	}
	/**
	 * 启动vevent,由LoadImgHandler执行
	 */
	protected void checkVEvent(){
		VEvent v = new AppService().queryEvents();
		if(v!=null){
			LoadImgHandler.get().obtainMessage(Const.MSG_WHAT_EVENT_TOAST, v).sendToTarget();
		}
	}
	public class MyTimerTask extends TimerTask{
		@Override
		public void run() {
			// Elapsed milliseconds since the last setActive, read on the timer thread.
			int oldTime = (int)(System.currentTimeMillis()-activeTime);
			if(!bAsExited&& oldTime>1800000){//30分钟无操作标记退出
				bAsExited = true;
				doAsExit();
			}
			// Each run skipped counts up to 36. With a 5-minute interval, an idle app still checks
			// on every 37th tick, about every 185 minutes.
			if(oldTime>300000 && skipCount<36){//5分钟没有接触则不查询
				skipCount++;
				return;
			}
			skipCount = 0;
			if(!NetManager.checkNetWork() || !LoadImgHandler.isExistHandler()){//无网络或已退出程序
				return;
			}
			mDynamicProcessor.checkNotification();
			Upgrader.get().checkUpgradeInfo();
			// The first-pass setup runs only while bOnced is false.
			if(!bOnced){
				ServerConst.checkConst(false);
				//初次检查 ，
				SyncAccountService.getService().loadSyncAcc(false);
				new VBlogService().loadTopics(true);
				// The device activation call is made only while preference key "52" is absent.
				if (Prefers.getPrefers().exist("52")==false) {//检查APP激活否
					new UserService().deviceActive();
				}
			}
			SyncAccountService.getService().checkSyncAcc();
			AdJobber.getThis().checkNew();
			checkVEvent();
			if(!bOnced){
				//第一次检测时检查缓存过期
				CacheService.getService().checkCacheExpire();
			}
			// Set only at the end, so a run that returned early leaves the first-run work pending.
			bOnced = true;
		}//end of run
	}
}
