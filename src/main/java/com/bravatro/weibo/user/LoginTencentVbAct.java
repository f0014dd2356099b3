/*
 * Authorizes through the Tencent Weibo SSO helper as soon as the activity starts: register
 * installs a listener, and then auth launches the flow. On success the token details are written
 * to shared persistence and the listener is unregistered. A non-empty token is then passed with
 * the openid to AsyncOathLogin. A missing client, a version mismatch, a failure or an empty token
 * leads to a toast or a log entry, and the activity closes. A touch closes it unless a login task
 * is still running.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.model.SyncAccount;
import com.tencent.weibo.sdk.android.api.util.Util;
import com.tencent.weibo.sdk.android.component.sso.AuthHelper;
import com.tencent.weibo.sdk.android.component.sso.OnAuthListener;
import com.tencent.weibo.sdk.android.component.sso.WeiboToken;

/**
 * 进入qq微博认证界面 
 */
public class LoginTencentVbAct extends Activity{
	SyncAccount mSyncAccount;
	boolean mAsUser;
	AsyncOathLogin mAsyncLogin;
	Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		mSyncAccount=(SyncAccount)CacheService.get("SyncAccount",true);
		mAsUser=intent.getBooleanExtra("AsUser", false);
		mContext=this;
		// Passes 0L as the app id together with the secret to register.
		auth(0L, "YOUR_TENCENT_WEIBO_APP_SECRET");	// 腾讯微博应用的 appId 与 appSecret
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mAsyncLogin==null || !mAsyncLogin.isActive())
			finish();	// 在认证结束或没进行登录时退出
		return true;	
	}
	
	int mResumeCount;
	
	String mAccessToken;
	String mOpenId;
	
	// qq 微博认证
	private void auth(long appId,String app_secket){
		// register must come before the AuthHelper.auth call at the end, or the listener would not
		// be in place when results arrive.
		AuthHelper.register(mContext, appId, app_secket, new OnAuthListener() {			
			@Override
			public void onWeiBoNotInstalled() {
				// Each of the four callbacks unregisters the helper before the activity closes or
				// continues.
				AuthHelper.unregister(mContext);
				Toast.makeText(mContext, "腾讯微博客户端还未安装" , Toast.LENGTH_SHORT).show();
				finish();
			}
			@Override
			public void onWeiboVersionMisMatch() {
				Toast.makeText(mContext, "腾讯微博版本不匹配" , Toast.LENGTH_SHORT).show();
				AuthHelper.unregister(mContext);     
				finish();	// 结束此activity
			}
			@Override
			public void onAuthPassed(String name,WeiboToken token) {
				Util.saveSharePersistent(mContext, "ACCESS_TOKEN", token.accessToken);
				// Both values are stored as strings; AUTHORIZETIME is in seconds, so 12345678 ms
				// is stored as "12345".
				Util.saveSharePersistent(mContext, "EXPIRES_IN", String.valueOf(token.expiresIn));
				Util.saveSharePersistent(mContext, "OPEN_ID", token.openID);
				// An empty refresh token is stored because none is taken from the WeiboToken.
				Util.saveSharePersistent(mContext, "REFRESH_TOKEN", "");
				Util.saveSharePersistent(mContext, "CLIENT_ID", Util.getConfig().getProperty("APP_KEY"));
				Util.saveSharePersistent(mContext, "AUTHORIZETIME", String.valueOf(System.currentTimeMillis() / 1000l));
				AuthHelper.unregister(mContext);
				
				mAccessToken =token.accessToken;                
				mOpenId = token.openID;
				// An empty token logs an error and closes instead of starting the server login.
				if(mAccessToken!=null&& mAccessToken.length()>0){      
					// 调用该类进行登录或绑定
                    mAsyncLogin=new AsyncOathLogin(mAsUser,LoginTencentVbAct.this, mAccessToken, mOpenId,mSyncAccount);
                    mAsyncLogin.execute();
				}else{
					Logger.e("tencent weibo auth err"+token.accessToken);
					finish();	// 未登录不需上传,直接返回					
				}
			}			
			@Override
			public void onAuthFail(int result, String err) {
				AuthHelper.unregister(mContext);
				Toast.makeText(mContext, "腾讯微博授权失败:"+err, Toast.LENGTH_SHORT).show();
				finish();	// 未登录不需上传,直接返回		
			}
		});
		AuthHelper.auth(mContext, "");
	}	
}
