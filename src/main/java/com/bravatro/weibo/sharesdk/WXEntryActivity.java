/*
 * Entry activity for WeChat callbacks that answers WeChat's request for content in two steps. When
 * WeChat asks for a message, onReq stores its transaction in a static field and opens the app's
 * default screen; a later launch that WeChat does not handle replies with the cached "Blog" under
 * that transaction and then clears it. refershToken separately exchanges the stored refresh token
 * for a new access token.
 */
package com.bravatro.weibo.sharesdk;

import a.Config;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.http.HttpClientManager;
import com.bravatro.weibo.model.VBlog;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.GetMessageFromWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 响应微信客户端取消息的请求：微信请求时打开默认界面并记下请求，用户选定视频后再次进入时把缓存的"Blog"返回给微信
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	static final String WX_APP_ID = "YOUR_WX_APP_ID";
	/**
	 * Static so it survives from the instance that received the request to the one that sends the
	 * reply.
	 */
	static private String transaction;
	IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
		// handleIntent returns false for intents that are not WeChat callbacks; only then is a
		// pending reply sent.
		if (!api.handleIntent(getIntent(), this)) {
			VBlog blog = (VBlog) CacheService.get("Blog", true);
			if (blog != null && transaction != null) {
				GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp();
				resp.transaction = transaction;
				resp.message = com.bravatro.weibo.wxapi.RequestWxAct.getMessage(blog);
				api.sendResp(resp);
				// Cleared so the same request is answered only once.
				transaction = null;
			}
		}
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		if (req instanceof GetMessageFromWX.Req) {
			transaction = req.transaction;
			startActivity(new Intent(this, Config.DEFAULT_INTENT_CLASS));
		}
	}

	@Override
	public void onResp(BaseResp resp) {
	}

	public static boolean isInResponseScope() {
		return transaction != null;
	}

	/** 用保存的refresh_token换取新的微信access_token，失败返回null */
	public static String refershToken() {
		Prefers pre = Prefers.getPrefers();
		String refresh = pre.getValue(Prefers.KEY_WX_REFRESH_TOKEN);
		if (refresh == null)
			return null;
		String ret = new HttpClientManager().requestUrl("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid="
				+ WX_APP_ID + "&grant_type=refresh_token&refresh_token=" + refresh);
		try {
			JSONObject jo = new JSONObject(ret);
			// The new refresh token is stored before the access token is read; a response that is
			// not JSON or lacks either key returns null.
			pre.setValue(Prefers.KEY_WX_REFRESH_TOKEN, jo.getString("refresh_token"));
			return jo.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
