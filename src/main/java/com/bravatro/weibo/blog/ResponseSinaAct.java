/*
 * Answers a Weibo client's request for content by returning the cached blog as a video message, in
 * two launches. A launch with extras opens the app's default activity and stores the request's
 * transaction. A later launch without extras, with a "Blog" cached and a stored transaction, sends
 * a response built by RequestSinaAct.getMessage and clears the transaction. isInResponseScope
 * reports whether a request is pending.
 */
package com.bravatro.weibo.blog;

import a.Config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.VBlog;
import com.sina.weibo.sdk.WeiboSDK;
import com.sina.weibo.sdk.api.BaseRequest;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;
import com.sina.weibo.sdk.api.ProvideMessageForWeiboRequest;
import com.sina.weibo.sdk.api.ProvideMessageForWeiboResponse;
import com.sina.weibo.sdk.api.WeiboMessage;

/**
 * 响应微博客户端的请求，返回待分享的视频消息
 */
public class ResponseSinaAct extends Activity implements IWeiboHandler.Request {
	/**
	 * Static so that it lasts between the two launches; non-null means a request is waiting for
	 * its response.
	 */
	static private String transaction;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle= this.getIntent().getExtras();
		// Extras mean the launch came from the Weibo client; no extras mean the app is returning
		// with a blog to send.
		if(bundle!=null){
			//bundle!=null：from weibo client;
			Intent intent=new Intent(this,Config.DEFAULT_INTENT_CLASS);
			this.startActivity(intent);

			// 缓存当前请求瞬时状态
			transaction=new ProvideMessageForWeiboRequest(bundle).transaction;
		}else{
			VBlog blog=(VBlog) CacheService.get("Blog",true);
			if(blog!=null && transaction!=null){
				sendResponseMsg(blog);
				// Cleared so that each request gets at most one response.
				transaction=null;
			}
		}
		// Finishes on every path, so the activity never stays on screen.
		finish();
	}
	@Override
	public void onRequest(BaseRequest request) {
		// the request is read in onCreate
	}

	private void sendResponseMsg(VBlog blog) {
		// 创建需要返回的多媒体消息内容
		WeiboMessage weiboMessage=RequestSinaAct.getMessage(blog);

		IWeiboAPI weiboAPI= WeiboSDK.createWeiboAPI(this, "YOUR_SINA_APP_KEY"); 
		ProvideMessageForWeiboResponse resp=new ProvideMessageForWeiboResponse(); 
		// Reuses the stored transaction so the response matches the client's request.
		resp.transaction=transaction; 
		resp.message=weiboMessage; 
		// 调用 api 接口发送响应消息 
		weiboAPI.sendResponse(resp); 
	}
	public static boolean isInResponseScope(){
		return transaction!=null;
	}
}
