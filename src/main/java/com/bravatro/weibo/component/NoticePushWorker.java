/*
 * Runs on its own thread to fetch pushed notices newer than the last seen id and post one system
 * notification per notice. The last id and the last check time are kept in shared preferences and
 * committed before any notification is shown. doNotify maps each notice's type and params to an
 * Intent from IntentFactory, falling back to the main screen. When started from the service, the
 * thread stops that service after checking.
 */
package com.bravatro.weibo.component;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bravatro.weibo.R;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.NoticePush;
import com.bravatro.weibo.service.AndroidService;
import com.bravatro.weibo.service.VBlogService;

import java.util.List;

/**
 * 推荐给用户的资讯 //取过来之后，显示notification
 */
public class NoticePushWorker extends Thread {

	public static final String KEY_NOTICE_ID_LAST = "PushNoticeIdLast";
	public static final String KEY_NOTICE_CHECK_TIME_LAST = "PushCheckTimeLast";

	/**
	 * This is 3 × 24 × 3600 × 1000 = 259,200,000 ms.
	 */
	public static final long PUSH_CHECK_INTERVAL = 3L * 24 * 3600 * 1000;// 3天

	boolean mIsContextFromService = false;

	public NoticePushWorker(boolean isServiceContext) {
		mIsContextFromService = isServiceContext;
	}

	@Override
	public void run() {
		checkPush();

		if (mIsContextFromService) {// 让service关闭自己
			AndroidService.stopThis();
		}
	}

	private void checkPush() {
		SharedPreferences sp = MyEnvironment.context.getSharedPreferences("Bravatro-Vlook", Context.MODE_PRIVATE);
		if (sp == null)
			return;

		VBlogService myService = new VBlogService();
		int idLast = sp.getInt(KEY_NOTICE_ID_LAST, 0);
		List<NoticePush> lsData = myService.loadNoticePushs(idLast);

		boolean hasNew = lsData != null && lsData.size() > 0;
		SharedPreferences.Editor editor = sp.edit();
		if (editor != null) {// 放入数据
			if (hasNew) {
				// Treats the first element as the newest notice; its id becomes the starting point
				// for the next fetch.
				editor.putInt(KEY_NOTICE_ID_LAST, lsData.get(0).id);// 最新的通知id
			}

			// A non-null list, even an empty one, records the check time; a null result leaves the
			// time unchanged.
			if (lsData != null) { // 做一次PUSH_CHECK_INTERVAL不联网检查
				editor.putLong(KEY_NOTICE_CHECK_TIME_LAST, System.currentTimeMillis());
			}

			editor.commit();// 提交

			if (hasNew) {// 显示出来
				int notifyIdBase = DynamicInfo.NOTICE_PUSH_BASE;

				for (NoticePush notice : lsData) {
					// Each notice gets its own id counting up from NOTICE_PUSH_BASE, so notices
					// from one run don't replace each other. A later run reuses the same ids and
					// replaces them.
					doNotify(notice, notifyIdBase++);
				}
			}
		}
	}

	private void doNotify(NoticePush notice, int notifySysId) {
		Notification notification = new Notification(R.drawable.notice_icon, notice.desc, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Context context = MyEnvironment.context;
		// 这里决定跳转的页面
		Intent mIntent = null;
		String type = notice.type;
		String[] params = notice.param;

		if ("vlook_mall".equals(type))
			mIntent = IntentFactory.getVMallIntent(context);
		else if ("vlook_ad".equals(type) && params != null && params.length >= 3) {
			if (Helper.isValidUrl(params[2]))
				mIntent = IntentFactory.getAdDetailIntent(context, params[2], params[1], params[0]);
		} else if ("lib_detail".equals(type) && params != null && params.length >= 1)
			mIntent = IntentFactory.getLibHomeIntent(context, Helper.parseLong(params[0]), null);
		else if ("video_detail".equals(type) && params != null && params.length >= 1)
			mIntent = IntentFactory.getVideoDetail(context, Helper.parseLong(params[0]), null);
		else if ("user_detail".equals(type) && params != null && params.length >= 1)
			mIntent = IntentFactory.getHomePageIntent(context, Helper.parseLong(params[0]), null);
		else
			mIntent = IntentFactory.getMainFragment(context, false, 0);// 默认是首页

		if (mIntent == null)// 广告地址无效时也打开首页
			mIntent = IntentFactory.getMainFragment(context, false, 0);

		// 创建PendingIntent对象
		PendingIntent pi = PendingIntent.getActivity(context, notifySysId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(context, "示例应用  分享就在身边", notice.desc, pi);
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (nm != null)
			nm.notify(notifySysId, notification);// 显示内容
	}

}
