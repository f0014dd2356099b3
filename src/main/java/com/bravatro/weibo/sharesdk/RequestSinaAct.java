/*
 * Hands a video blog or a web page to the installed Sina Weibo client for sharing and reports the
 * outcome. onCreate picks the content: a blog taken from CacheService under "Blog" goes out as a
 * video message, else the intent's title, URL and image extras go out as a web page, else the app
 * is only registered. Replies arrive as a new intent, which onNewIntent passes to
 * handleWeiboResponse, leading to onResponse and a toast. onResume closes the activity on any call
 * after the first.
 */
package com.bravatro.weibo.sharesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.IntentExtra;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.model.VBlog;
import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.utils.Utility;

import java.io.ByteArrayOutputStream;

public class RequestSinaAct extends Activity implements IWeiboHandler.Response {
	/** 微博微博分享接口实例 */
	IWeiboShareAPI weiboAPI = null;
	/**
	 * Counts onResume calls; the first comes with the launch, and any later one finishes the
	 * activity.
	 */
	int resumeTimeIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VBlog blog = (VBlog) CacheService.get("Blog", true);
		PackageInfo pkinfo = null;
		try {
			// A missing Weibo package throws here; pkinfo then stays null, which selects the
			// not-installed toast below.
			pkinfo = getPackageManager().getPackageInfo("com.sina.weibo", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Sharing needs the client installed with versionCode 452 or higher; otherwise a toast
		// tells whether it is missing or too old, and the activity closes.
		if (pkinfo != null && pkinfo.versionCode >= 452) {
			weiboAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_SINA_APP_KEY");
			if (blog != null) {
				sendVideoMsg(blog);
			} else if (getIntent().getStringExtra(IntentExtra.URL) != null) {
				Intent intent = getIntent();
				this.sendWebPageMsg(intent.getStringExtra(IntentExtra.TITLE), intent
						.getStringExtra(IntentExtra.URL), getIntent().getStringExtra(IntentExtra.IMG_URL));
			} else {
				weiboAPI.registerApp();
				finish();
			}
			// When recreated from saved state, the current intent is also checked for a Weibo
			// response.
			if (savedInstanceState != null)
				weiboAPI.handleWeiboResponse(getIntent(), this);
		} else {
			Toast.makeText(this, pkinfo == null ? "您还没有安装sina微博客户端！" : "您的sina微博客户端版本过低！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (++resumeTimeIndex > 1)
			finish();
	}

	private void sendVideoMsg(VBlog blog) {
		int supportApi = weiboAPI.getWeiboAppSupportAPI();
		Logger.d("sina share sdk api =" + supportApi);
		// Clients reporting support level 10351 or higher get a text-plus-image multi message;
		// older ones get a single video message from getMessage.
		if (supportApi >= 10351)
			sendMultiMsg(blog);
		else
			sendVideoSingleMsg(blog);
		AsyncRLogger.getLogger().put(AsyncRLogger.ACT_SINA_CLIENT_SHARE, "" + blog.vId);
	}

	private void sendWebPageMsg(String title, String url, String imgUrl) {
		WebpageObject webObject = new WebpageObject();
		webObject.title = title;
		// The URL serves as both description and action link; a thumbnail is set only when the
		// cached image for imgUrl is a BitmapDrawable.
		webObject.description = url;
		webObject.actionUrl = url;
		webObject.identify = Utility.generateGUID();
		Drawable drawable =  LoaderService.getService().getUrlProfile(imgUrl);
		if(drawable!=null && drawable instanceof BitmapDrawable)
			webObject.setThumbImage(((BitmapDrawable)drawable).getBitmap());

		// 2. 初始化从第三方到微博的消息请求
		WeiboMessage weiboMessage = new WeiboMessage();
		weiboMessage.mediaObject = webObject;

		SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		weiboAPI.sendRequest(RequestSinaAct.this, req);
	}

	private void sendMultiMsg(VBlog blog) {
		// 2. 初始化从第三方到微博的消息请求
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		String param = "bId=" + blog.vId + "&uid=" + CacheService.getUid();
		param = ServerConst.HOST_SINA_SHARE + "/show/qs/" + Base64.encodeToString(param.getBytes(), Base64.URL_SAFE);
		param = "http://" + param;
		String title = blog.des;
		// Descriptions over 100 characters keep only their first 100.
		if (title != null && title.length() > 100)
			title = title.substring(0, 100);
		// 设置分享文本
		TextObject textObject = new TextObject();
		textObject.text = "【视频】" + title + "\n" + param + " (#" + SkinDef.APP_NAME_CN + "#)";
		weiboMessage.textObject = textObject;

		ImageObject imageObject = new ImageObject();
		Bitmap bmp=LoaderService.getService().getBitmap(blog, 320);
		// A missing bitmap is only logged; the image object is still attached with it.
		if (bmp == null)
			Logger.w("share to sina img not get.");
		imageObject.setImageObject(bmp);
		weiboMessage.imageObject = imageObject;

		// 3. 发送请求消息到微博，唤起微博分享界面
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;

		weiboAPI.sendRequest(RequestSinaAct.this, request);
	}

	private void sendVideoSingleMsg(VBlog blog) {
		WeiboMessage weiboMessage = getMessage(blog);

		// 3. 发送请求消息到微博，唤起微博分享界面
		SendMessageToWeiboRequest req = new SendMessageToWeiboRequest();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = weiboMessage;
		weiboAPI.sendRequest(RequestSinaAct.this, req);
	}

	public static WeiboMessage getMessage(VBlog blog) {
		// Title, author, date, thumbnail and link come from blogSrc when it is set, while the
		// video URL and duration stay those of blog itself.
		VBlog srcBlog = blog.blogSrc == null ? blog : blog.blogSrc;
		VideoObject videoObject = new VideoObject();
		videoObject.identify = Utility.generateGUID();
		String title = srcBlog.des;
		if (title != null && title.length() > 140)
			title = title.substring(0, 140);
		videoObject.title = title;
		videoObject.description = srcBlog.nickName + "\n" + Helper.getDate(srcBlog.timeAt);
		Bitmap bmp = LoaderService.getService().getBitmap(srcBlog, 320);
		videoObject.setThumbImage(bmp);
		videoObject.actionUrl = "http://" + ServerConst.HOST_SINA_SHARE + "/show/sina?bId=" + srcBlog.vId + "&client="
				+ HttpUrl.encode(SkinDef.CLIENT_IDENTIFIER) + "&uid=" + CacheService.getUid();
		String url = blog.videoUrl;
		// Ensures a query separator before the net flag: "a.mp4" becomes "a.mp4?&net=3g", while
		// "a.mp4?id=1" becomes "a.mp4?id=1&net=3g"; the HD link gets &net=wifi the same way.
		if (url != null && url.indexOf("?") == -1)
			url += "?";
		videoObject.dataUrl = url + "&net=3g";
		videoObject.dataHdUrl = url + "&net=wifi";

		videoObject.duration = blog.duration;
		videoObject.defaultText = title;

		WeiboMessage weiboMessage = new WeiboMessage();
		weiboMessage.mediaObject = videoObject;
		return weiboMessage;
	}

	/**
	 * Stores bmp as JPEG in thumbData at quality 80, redoing it at 60 when the first result
	 * exceeds 28 * 1024 = 28672 bytes; bmp is recycled afterwards, so callers must not use it
	 * again. A null bitmap leaves thumbData unchanged.
	 */
	public static void getMsgThumb(BaseMediaObject mediaObject, Bitmap bmp) {
		if (bmp != null) {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
			if (os.size() > 28 * 1024) {
				os.reset();
				bmp.compress(Bitmap.CompressFormat.JPEG, 60, os);
			}
			mediaObject.thumbData = os.toByteArray();
			bmp.recycle();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replies from the Weibo client arrive as a new intent, which handleWeiboResponse routes
		// to onResponse.
		weiboAPI.handleWeiboResponse(intent, this);
	}

	@Override
	public void onResponse(BaseResponse baseResp) {
		// Only errCode 0 (success toast) and 2 (failure toast with errMsg) are shown; other codes
		// show nothing.
		switch (baseResp.errCode) {
		case 0:
			Toast.makeText(this, "分享到新浪微博成功！", Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, baseResp.errMsg + ":分享失败！", Toast.LENGTH_SHORT).show();
			break;
		}
	}

}
