/*
 * Turns the server's unread counts into system notifications. checkNotification runs only while
 * the "AutoCheck" preference is 1, which is the default. It loads a fresh DynamicInfo, replaces
 * mDynamicInfo, and calls checkExistCount. checkExistCount posts up to two notices and schedules
 * MSG_WHAT_UNREAD_TOAST_SHOW on LoadImgHandler. Each notice type's index serves as both the
 * notification id and the PendingIntent request code. cancelNotice clears one type locally and
 * asks the server to reset it through resetSevNotice on SoloThreadExecutor.
 */
package com.bravatro.weibo.clientService;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.Const;
import com.bravatro.weibo.MainFragmentAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.component.SoloThreadExecutor;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.user.HomePageAct;

/**
 * 消息动态处理
 *
 */
public class DynamicProcessor {
	/**
	 * Counts are indexed by the DynamicInfo.NOTICE_* constants.
	 */
	DynamicInfo mDynamicInfo;
	public DynamicProcessor(){
		mDynamicInfo = new DynamicInfo();
	}
	
	public void checkNotification(){
		//从全局设置获取
		if(Prefers.getPrefers().getValue("AutoCheck", 1)==1){
			DynamicInfo dynamicInfo = (new UserService()).loadDynamicInfo();
			if (dynamicInfo!=null) {
				//游客不统计该项动态
				if(CacheService.isGuestLogin()){
					// For guests the follower count is zeroed, so it neither shows nor triggers
					// notices.
					dynamicInfo.counts[DynamicInfo.NOTICE_FOLLOWER] = 0;
				}
				// The new object replaces the old one outright, so counts cleared by cancelNotice
				// come back if the server still reports them.
				mDynamicInfo = dynamicInfo;
				checkExistCount();
			}
		}
	}
	
	public DynamicInfo getCurDynamicInfo(){
		return mDynamicInfo;
	}
	private void sendNotice(Context context,String title, String text, int value,
			NotificationManager mgnager) {
		Notification notification = new Notification(R.drawable.notice_icon, title,System.currentTimeMillis());
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			int soundWarn = Prefers.getPrefers().getValue("SoundNotice", 0);
			if(soundWarn==1){//铃声通知
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
		
			// Types not listed below get no intent, so no notice is posted for them.
			Intent resultIntent = null;
			/**按动态类型选择点击通知后打开的界面*/
			switch (value) {
			case DynamicInfo.NOTICE_COMMENT:
			case DynamicInfo.NOTICE_FRIEND_REQUEST:
			case DynamicInfo.NOTICE_BLOG:
			case DynamicInfo.NOTICE_SECRE:
			case DynamicInfo.NOTICE_DYNAMIC:
			case DynamicInfo.NOTICE_LETTER_STRANGE:
			case DynamicInfo.NOTICE_LIKE_REHAND:
			case DynamicInfo.NOTICE_ATME:
				resultIntent = new Intent(context, MainFragmentAct.class);
				// The type string passes the notice index to MainFragmentAct. CLEAR_TOP with
				// SINGLE_TOP reuses an existing instance of that activity.
				resultIntent.setType(value+"");
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				break;
			case DynamicInfo.NOTICE_FOLLOWER:
				resultIntent = new Intent(context, HomePageAct.class);
				break;
			}
			if(resultIntent!=null){
				// Using the type index as both the request code and the notify id keeps one notice
				// per type. A newer notice replaces the older one of the same type.
				PendingIntent pintent = PendingIntent.getActivity(context, value, resultIntent,
						0);
				notification.setLatestEventInfo(context, context.getResources()
							.getString(R.string.app_name_cn), text, pintent);
				mgnager.notify(value, notification);
			}
	}
	
	
	/**
	 * 取消某类动态通知，并通知服务器清除
	 */
	public synchronized void cancelNotice(int value){
		if (mDynamicInfo!=null) {

			// With a count already at 0, only the server reset is sent.
			if (mDynamicInfo.counts[value]>0) {
				mDynamicInfo.counts[value] = 0;
				// Only lower indices are scanned. Example: cancelling index 5 while index 2 still
				// has a count reposts the remaining notices through checkExistCount.
				int i = value-1; //向前检查是否还存在通知，若存在则重新检查
				for(; i>-1; i--){
					if(mDynamicInfo.counts[i] > 0)
						break;
				}
				if(i>=0){
					checkExistCount();
				}
				NotificationManager mgnager = (NotificationManager) MyEnvironment.context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				mgnager.cancel(value);
				LoadImgHandler.get().sendEmptyMessage(Const.MSG_WHAT_UNREAD_TOAST_SHOW);
			}
			// Sent even when the local count was already 0, with adminId 0.
			resetSevNotice(value,0);
		}
	}
	/**
	 * 服务器清除消息
	 * @param value
	 */
	public void resetSevNotice(final int value,final long adminId) {
		// The server call runs on SoloThreadExecutor, not on the caller's thread.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				UserService service = new UserService();
				service.resetDynamicInfo(value,adminId);
			}
		};
		SoloThreadExecutor.submit(runnable);
	}
	public synchronized void cancelAllNotice(){
		NotificationManager mgnager = (NotificationManager)MyEnvironment.context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mgnager!=null) {
			mgnager.cancelAll();
		}
	}
	private void checkExistCount(){
		Context context = MyEnvironment.context;
		NotificationManager mgnager = null;
		int count=0,msgSend=0;
		// Scans from the highest index down and posts at most 2 notices. When the app is in front,
		// the first non-follower entry stops the scan but the broadcast still goes out.
		for(int i=mDynamicInfo.counts.length-1; i>-1; i--){
			// Example: with counts at indices 7, 4 and 1 and the app in the background, notices go
			// out for 7 and 4, and the loop then stops at count 2.
			if(mDynamicInfo.counts[i] > 0){
				if( i!=DynamicInfo.NOTICE_FOLLOWER ){
					msgSend++;
					if (msgSend==1 && MyEnvironment.isFrontApp()) {
						//程序在前台不发动态提醒,但需发广播
						break;
					}
				}
				if (mgnager==null) {
					mgnager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				count++;
				// The title is the count followed by that type's noticeDes text.
				sendNotice(context, mDynamicInfo.counts[i] + DynamicInfo.noticeDes[i],
						"您有"+mDynamicInfo.counts[i] + DynamicInfo.noticeDes[i]+",快去刷新查看", i, mgnager);
				if(count>=2){
					break;
				}
				
			}
		}
		//没有通知时，更多页中存在动态也需发广播
		if(msgSend==0 && mDynamicInfo.isExistInMore()){
			// Counts shown only on the "more" page still trigger the unread broadcast.
			msgSend++;
		}
		if (msgSend>0) {//有动态消息提醒,发送广播
			// Without a base activity, the broadcast is delayed by 2000 ms.
			long delay = BaseFrameUser.isExistBaseActivity()? 0 : 2000;
			LoadImgHandler.get().sendEmptyMessageDelayed(Const.MSG_WHAT_UNREAD_TOAST_SHOW,delay);
		}
		
	}
}
