/*
 * Sends a WeChat auth request with scope snsapi_userinfo and closes at once, leaving the cached
 * SyncAccount and the AsUser flag under WX keys in the cache.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.SyncAccount;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 进入微信授权界面 
 */
public class LoginWXAct extends Activity{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SyncAccount syncAccount=(SyncAccount)CacheService.get("SyncAccount",true);
		Intent intent=getIntent();
		boolean asUser=intent.getBooleanExtra("AsUser", false);

		IWXAPI iwxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
	    SendAuth.Req req = new SendAuth.Req();
	    req.scope = "snsapi_userinfo";
	    // Appending the current time gives each request a distinct state value.
	    req.state="sample"+System.currentTimeMillis();
	    iwxApi.sendReq(req);
	    
	    // Stored here because this activity finishes before the WeChat response can arrive.
	    CacheService.set("WXSyncAccount", syncAccount);	// 保存同步账户
	    CacheService.set("WXAsUser", asUser);
	    finish();
	}
}
