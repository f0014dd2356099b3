/*
 * Shares a cached video blog to the installed Sina Weibo client through the Weibo SDK. onCreate
 * takes the "Blog" entry from CacheService. With a blog, it needs a client with version code 452
 * or higher, creates the SDK API, listens for responses and sends a share request. Without a blog,
 * it only registers the app and finishes. getMessage builds the video message that ResponseSinaAct
 * also uses. Results come back through onNewIntent into onResponse, and a second onResume closes
 * the activity.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.VBlog;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.utils.Util;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;

public class RequestSinaAct extends Activity  implements IWeiboHandler.Response{
	/**
	 * 微博 SDK 接口实例
	 */
	IWeiboAPI weiboAPI=null; 
	/**
	 * Counts onResume calls: the first is the initial display, and any later one means the user
	 * came back from the Weibo client.
	 */
	int resumeTimeIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VBlog blog=(VBlog) CacheService.get("Blog",true);
		if(blog!=null){
			PackageInfo pkinfo=null;
			try{
				// Throws when the package is absent; the catch leaves pkinfo null, which picks the
				// not-installed toast over the version-too-old one.
				pkinfo=this.getPackageManager().getPackageInfo("com.sina.weibo", 0);
			}catch(Exception e){
				e.printStackTrace();
			}
			if(pkinfo!=null && pkinfo.versionCode>=452){
				//sinaweibo client has been installed and version is qualified
				// 创建微博 SDK 接口实例： 
				weiboAPI = WeiboSDK.createWeiboAPI(this, "YOUR_SINA_APP_KEY"); 
				// Handles any response already carried by the launching Intent.
				weiboAPI.responseListener(getIntent(), this);
				sendVideoMsg(blog);
			}else{
				Toast.makeText(this, pkinfo==null?"您还没有安装sina微博客户端！":"您的sina微博客户端版本过低！", Toast.LENGTH_SHORT).show();
				this.finish();
			}
		}else{
			// 创建微博 SDK 接口实例： 
			weiboAPI = WeiboSDK.createWeiboAPI(this, "YOUR_SINA_APP_KEY"); 
			// 向微博注册应用程序 
			weiboAPI.registerApp();
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		resumeTimeIndex++;
		// For example, the first resume makes the count 1 and the screen stays; returning from
		// Weibo makes it 2 and the screen finishes.
		if (resumeTimeIndex>1){
			finish();
		}
	}

	/**
	 * 分享视频消息到微博客户端
	 */ 
	private void sendVideoMsg(VBlog blog) { 

		WeiboMessage weiboMessage=getMessage(blog);

		SendMessageToWeiboRequest req=new SendMessageToWeiboRequest();
		// The current time in milliseconds serves as the request's transaction id.
		req.transaction=String.valueOf(System.currentTimeMillis());
		req.message=weiboMessage;
		// 发送请求消息到微博，唤起微博分享界面
		weiboAPI.sendRequest(this, req); 
		// Records the share in the logger under the blog's vId.
		AsyncRLogger.getLogger().put(AsyncRLogger.ACT_SINA_CLIENT_SHARE, ""+blog.vId);
	}
	public static WeiboMessage getMessage(VBlog blog){
		// For a repost, the title, description, thumbnail and link come from the source blog,
		// while videoUrl and duration still come from the blog passed in.
		VBlog sourceBlog =blog.blogSrc==null?blog:blog.blogSrc;
		// 创建视频消息对象。 
		VideoObject videoObject = new VideoObject(); 
		// 设置视频消息对象的唯一性标识。 
		videoObject.identify = Util.generateId(); 
		// 设置/获取视频消息对象的标题 
		videoObject.title = sourceBlog.des;
		// The title is capped at 140 characters, the same limit used for relay text.
		if(videoObject.title!=null 
				&& videoObject.title.length()>140)videoObject.title=videoObject.title.substring(0, 140);
		// 设置/获取视频消息对象的描述内容 
		videoObject.description = sourceBlog.nickName+"\n"+Helper.getDate(sourceBlog.timeAt);
		// 设置/获取视频消息对象的缩略图字节数组。
		Bitmap bmp=LoaderService.getService().getBitmap(sourceBlog,160);
		if(bmp!=null){
			ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
			// If the quality-80 JPEG is larger than 28 KB (28672 bytes), it is re-encoded at
			// quality 60; the size is not checked again after that.
			if(byteArrayOutputStream.size()>28*1024){
				byteArrayOutputStream.reset();
				bmp.compress(Bitmap.CompressFormat.JPEG, 60, byteArrayOutputStream);
			}
			videoObject.thumbData=byteArrayOutputStream.toByteArray();
			// The bitmap is recycled once encoded, so it must not be drawn anywhere afterwards.
			bmp.recycle();
		}
		// 设置/获取视频消息对象的页面URL地址
		videoObject.actionUrl="http://www.vlook.example/show/sina?bId="+sourceBlog.vId+"&client="+URLEncoder.encode(SkinDef.CLIENT_IDENTIFIER);
		// 设置/获取视频消息对象的视频来源网站地址。
		String url=blog.videoUrl;
		// Makes sure a '?' is present so the '&' parameters attach: "v.mp4" becomes
		// "v.mp4?&net=3g", and "v.mp4?id=1" becomes "v.mp4?id=1&net=3g".
		if(url!=null && url.indexOf("?")==-1){
			url+="?";
		}
		videoObject.dataUrl=url+"&net=3g";
		// 设置/获取视频消息对象的WIFI视频来源网站地址。
		videoObject.dataHdUrl=url+"&net=wifi";
		videoObject.duration=blog.duration;

		// 用 WeiboMessage 对象封装待分享内容信息 
		WeiboMessage weiboMessage = new WeiboMessage(); 
		weiboMessage.mediaObject = videoObject;
		return weiboMessage;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored Intent so that getIntent returns the one carrying the Weibo
		// response.
		setIntent(intent); 
		// handle the weibo response carried by the new Intent
		weiboAPI.responseListener(getIntent(), this);
	}

	/**
	 * 处理sina微博响应，重写 IWeiboHandler.Response 中的方法
	 */
	@Override
	public void onResponse(BaseResponse baseResp) {
		// Only codes 0 and 2 show a toast; any other code is ignored.
		switch(baseResp.errCode){
		case 0:	// 成功
			Toast.makeText(this, "分享到新浪微博成功！", Toast.LENGTH_SHORT).show();
			break;
		case 2:	// 失败
			Toast.makeText(this, baseResp.errMsg+":分享失败！", Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
