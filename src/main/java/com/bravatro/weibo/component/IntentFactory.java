/*
 * Builds the Intents used to open the app's screens; each static method sets the target activity
 * and the extras that screen reads. Several helpers route through getWebIntent. getVideoDetail can
 * pass its blog through CacheService instead of an extra. Nothing is started here; callers launch
 * or wrap the returned Intent.
 */
package com.bravatro.weibo.component;

import android.content.Context;
import android.content.Intent;

import com.bravatro.weibo.MainFragmentAct;
import com.bravatro.weibo.PublicVideosAct;
import com.bravatro.weibo.R;
import com.bravatro.weibo.WebviewAct;
import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.library.LibraryHomeAct;
import com.bravatro.weibo.mall.BadgeActivity;
import com.bravatro.weibo.mall.TaskCenterActivity;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.user.AccountManageAct;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.video.CameraAct;

/**
 * 统一管理页面跳转工作 负责生成intent
 */
public class IntentFactory {
	public static Intent getMainFragment(Context ctx, boolean isReorder, int openTab) {
		Intent intentMain = new Intent(ctx, MainFragmentAct.class);
		// A value of zero or less leaves BarIndex absent.
		if (openTab > 0)
			intentMain.putExtra("BarIndex", openTab);
		// Reordering brings an existing main screen forward and keeps other screens. Otherwise
		// setFlags replaces any existing flags, and clear-top finishes the activities above the
		// main screen.
		if (isReorder)
			intentMain.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		else// 关掉其他页面
			intentMain.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intentMain;
	}

	/**
	 * 打开网页地址
	 * 
	 * @param ctx
	 * @param url
	 * @param topic
	 * @return
	 */
	public static Intent getWebIntent(Context ctx, String url, String topic, String title) {
		Intent intent = new Intent(ctx, WebviewAct.class);
		intent.putExtra("Url", url); // load url
		if (topic != null)
			intent.putExtra("Title", topic);

		if (title != null)
			intent.putExtra("NextTitle", title);
		return intent;
	}

	public static Intent getAdDetailIntent(Context ctx, String url, String topic, String topicId) {
		// 把默认参数user_id增加替换成本人的id
		final String key = "user_id=";
		// With uid 42, "a?user_id=7" becomes "a?user_id=42&7", so user_id reads 42. Every
		// occurrence of the key is rewritten, and URLs that already carry the uid are left alone.
		if (!url.contains(key + CacheService.getUid()) && url.contains(key))// 存在默认用户的id
			url = url.replace(key, key + CacheService.getUid() + "&");

		Intent intent = new Intent(ctx, WebviewAct.class);
		intent.putExtra("Url", url); // load url
		intent.putExtra("Topic", topic).putExtra("TopicID", topicId);
		return intent;
	}

	/**
	 * 打开短视频详情页面
	 * 
	 * @param context
	 * @param blogId
	 * @return
	 */
	public static Intent getVideoDetail(Context context, long blogId, VBlog blogSelect/* 首先使用的 */) {
		Intent intent = new Intent(context, BlogDetailAct.class);
		// A supplied blog takes priority and is passed through CacheService under the VBlog simple
		// name, so BlogId is not set. A non-positive id with no blog adds no extra.
		if (blogSelect != null)
			CacheService.set(VBlog.class.getSimpleName(), blogSelect);
		else if (blogId > 0)
			intent.putExtra("BlogId", blogId);

		return intent;
	}

	/**
	 * 打开信息组详情页
	 * 
	 * @param context
	 * @param lid
	 * @return
	 */
	public static Intent getLibHomeIntent(Context context, long lid, String libName) {
		Intent intent = new Intent(context, LibraryHomeAct.class).putExtra("LibraryID", lid);
		if (libName != null)
			intent.putExtra("LibraryName", libName);
		return intent;
	}

	/**
	 * 跳转到道具商城
	 * 
	 * @param context
	 * @return
	 */
	public static Intent getVMallIntent(Context context) {
		// The mall address goes through ServerConst.wrapTokenUrl before loading, and the last
		// argument becomes the NextTitle extra.
		return getWebIntent(context, ServerConst.wrapTokenUrl("http://mall.app.example/"), context.getString(R.string.mall_name),
				"我的");
	}

	/**
	 * 跳转任务中心
	 * 
	 * @param context
	 * @return
	 */
	public static Intent getTaskCenterIntent(Context context) {
		Intent intent = new Intent(context, TaskCenterActivity.class);
		// Reorder-to-front brings an existing task center forward instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		return intent;
	}

	/**
	 * 跳转到勋章中心
	 * 
	 * @param context
	 * @param uid
	 * @return
	 */
	public static Intent getBadgeIntent(Context context, long uid) {
		Intent intent = new Intent(context, BadgeActivity.class);
		if (uid > 0)
			intent.putExtra("UId", uid);

		return intent;
	}

	/**
	 * 跳转热人榜
	 * 
	 * @param context
	 * @return
	 */
	public static Intent getHotmanIntent(Context context) {
		return new Intent(context, UserAttentionAct.class).putExtra("Title", "红人榜").putExtra("UserIndex", UserAttentionAct.USER_INDEX_USER_MAX);
	}

	public static Intent getHomePageIntent(Context context, long uid, String uname/* 都可以没有 */) {
		Intent intent = new Intent(context, HomePageAct.class);
		// The uid takes precedence over the nickname; with neither, the page gets no user extra.
		if (uid > 0)
			intent.putExtra("UId", uid);
		else if (uname != null) {
			intent.putExtra("Nick", uname);
		}

		return intent;
	}

	public static Intent getCategoryVideosIntent(Context context, String catId, String title) {
		return new Intent(context, PublicVideosAct.class).putExtra("VideoType", PublicVideosAct.VIDEO_TYPE_CATEGORY)
				.putExtra("Param", catId).putExtra("Title", title);
	}

	public static Intent getCameraIntent(Context context) {
		return new Intent(context, CameraAct.class);
	}

	public static Intent getAccountCenterIntent(Context context) {
		return new Intent(context, AccountManageAct.class);
	}

	public static Intent getMyVdouIntent(Context context) {
		return getWebIntent(context, ServerConst.wrapTokenUrl("http://mall.app.example/vdou"), "我的道具箱", "消费记录");
	}

}
