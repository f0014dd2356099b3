/*
 * Shares a cached video post to WeChat through the SDK's IWXAPI and then closes at once. onCreate
 * checks that the app is installed and, for the timeline scene, that its supported API level is
 * high enough, then takes the VBlog cached under Blog and sends it. With no cached blog it only
 * registers the app id. The static getMessage builds the video message and can be called without
 * this activity.
 */
package com.bravatro.weibo.wxapi;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VBlog;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXVideoObject;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

public class RequestWxAct extends Activity {
	IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// False selects the timeline scene in sendVideoMsg; true leaves req.scene at its default.
		boolean isSceneSession = getIntent().getBooleanExtra(
				"SceneSession", true);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		if (!api.isWXAppInstalled()) {
			Toast.makeText(RequestWxAct.this, "您还没有安装微信客户端，快去下载吧！",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}else if (!isSceneSession ){
			if (api.getWXAppSupportAPI() < 0x21020001) {
				Toast.makeText(RequestWxAct.this, "您的微信客户端不支持朋友圈分享，请升级到最新版！",
						Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
		}
		VBlog blog = (VBlog) CacheService.get("Blog", true);
		if (blog != null) {
			sendVideoMsg(blog, isSceneSession);
		} else {
			api.registerApp("YOUR_WX_APP_ID");
		}
		// Reached on both branches, so the activity never stays on screen.
		finish();
	}

	private void sendVideoMsg(VBlog blog, boolean isSceneSession) {
		WXMediaMessage msg = getMessage(blog);
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		if (!isSceneSession) {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		req.transaction = "video" + System.currentTimeMillis();
		req.message = msg;
		api.sendReq(req);
		int actionId = isSceneSession ? AsyncRLogger.ACT_WX_SHARE : AsyncRLogger.ACT_WX_FRIENDS_SHARE;
		AsyncRLogger.getLogger().put(actionId, "" + blog.vId);
	}
	
	public static WXMediaMessage getMessage(VBlog blog){
		// 转发的视频分享原视频
		VBlog unRetweetVieo = blog;
		if (blog.blogSrc != null) {
			unRetweetVieo = blog.blogSrc;
		}
		
		WXVideoObject video = new WXVideoObject();
		video.videoUrl = "http://www.video-share.example/show/weixin?bId=" + unRetweetVieo.vId
				+ "&client=" + URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER);
		WXMediaMessage msg = new WXMediaMessage(video);
		msg.title = unRetweetVieo.des;
		if ((msg.title != null) && (msg.title.length() > 140)) {
			msg.title = msg.title.substring(0, 140);
		}
		msg.description = unRetweetVieo.nickName + "\n"
				+ Helper.getDate(unRetweetVieo.timeAt);
		Bitmap bmp = LoaderService.getService().getBitmap(blog, 160);
		if (bmp != null) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, output);
			// There is one retry at quality 60 when the quality-80 JPEG exceeds 28 KB, and the
			// second result is used whatever its size.
			if (output.size() > 28 * 1024) {
				output.reset();
				bmp.compress(Bitmap.CompressFormat.JPEG, 60, output);
			}
			msg.thumbData = output.toByteArray();
			bmp.recycle();
		}
		return msg;
	}
}
