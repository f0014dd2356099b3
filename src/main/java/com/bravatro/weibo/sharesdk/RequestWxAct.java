/*
 * Share step to WeChat: checks that the client is installed and, for the timeline, that its API
 * level is high enough, then builds one message from the first available source and sends it.
 * Sources are tried in this order: the cached "Blog" object, a "WxSharePostId" extra turned into a
 * video link, then a URL extra shared as a web page with an optional thumbnail. The activity
 * finishes on every path, whether or not a message was sent.
 */
package com.bravatro.weibo.sharesdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.Toast;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.config.IntentExtra;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.VBlog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXVideoObject;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.io.ByteArrayOutputStream;

/**
 * 分享到微信好友(SceneSession为true)或朋友圈：缓存的"Blog"按视频分享，WxSharePostId为刚发布的视频，
 * 否则分享URL网页；发出后即关闭
 */
public class RequestWxAct extends Activity {
	static final String WX_APP_ID = "YOUR_WX_APP_ID";

	public static boolean isWXInstalled() {
		return WXAPIFactory.createWXAPI(MyEnvironment.context, WX_APP_ID).isWXAppInstalled();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent it = getIntent();
		// Defaults to a session share when the extra is absent.
		boolean isSceneSession = it.getBooleanExtra("SceneSession", true);
		IWXAPI api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
		if (!api.isWXAppInstalled()) {
			Toast.makeText(this, "您还没有安装微信客户端，快去下载吧！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else if (!isSceneSession && api.getWXAppSupportAPI() < 0x21020001) {
			Toast.makeText(this, "您的微信客户端不支持朋友圈分享，请升级到最新版！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// The app is registered before sendReq is called.
		api.registerApp(WX_APP_ID);
		WXMediaMessage msg = null;
		VBlog blog = (VBlog) CacheService.get("Blog", true);
		String postId = it.getStringExtra("WxSharePostId");
		String url = it.getStringExtra(IntentExtra.URL);
		if (blog != null) {
			msg = com.bravatro.weibo.wxapi.RequestWxAct.getMessage(blog);
			// The logged action depends on the scene; the blog's vId is sent as a string.
			AsyncRLogger.getLogger().put(isSceneSession ? AsyncRLogger.ACT_WX_SHARE : AsyncRLogger.ACT_WX_FRIENDS_SHARE, "" + blog.vId);
		} else if (postId != null) {
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = "http://" + ServerConst.HOST_WX_SHARE + "/show/weixin?postId=" + postId;
			msg = new WXMediaMessage(video);
			msg.title = it.getStringExtra("WxShareDes");
		} else if (url != null) {
			WXWebpageObject page = new WXWebpageObject();
			page.webpageUrl = url;
			msg = new WXMediaMessage(page);
			msg.title = it.getStringExtra(IntentExtra.TITLE);
			msg.description = url;
			String imgUrl = it.getStringExtra(IntentExtra.IMG_URL);
			// A thumbnail is attached only when the loader returns a BitmapDrawable, compressed as
			// JPEG at quality 80.
			Drawable drawable = imgUrl == null ? null : LoaderService.getService().getUrlProfile(imgUrl);
			if (drawable instanceof BitmapDrawable) {
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				((BitmapDrawable) drawable).getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, output);
				msg.thumbData = output.toByteArray();
			}
		}
		if (msg != null) {
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// Only the timeline scene is set explicitly; otherwise the request keeps its default
			// scene.
			if (!isSceneSession)
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			// The timestamp makes each transaction id distinct per millisecond.
			req.transaction = "share" + System.currentTimeMillis();
			req.message = msg;
			api.sendReq(req);
		}
		finish();
	}
}
