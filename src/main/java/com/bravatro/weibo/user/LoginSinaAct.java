/*
 * Starts Sina Weibo SSO authorization in onCreate. When the callback delivers a token longer than
 * one character, it passes the token, the uid, the cached SyncAccount and the AsUser flag to
 * AsyncOathLogin. A cancel, an exception or a missing token closes the activity. onActivityResult
 * must forward to the SsoHandler because the SSO result comes back through it, and a touch closes
 * the activity unless a login task is still running.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.Toast;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.SyncAccount;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

/**
 * 新浪微博登入 <br>
 * 获取到授权信息后，登入后台服务器(普通用户或绑定用户)
 * 
 */
public class LoginSinaAct extends Activity {
	/**
	 * Permission scopes requested in the AuthInfo built in onCreate.
	 */
	private static final String SCOPE = 
			"email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog";
	private static final String REDIRECT_URL = "http://www.app-site.example";	// 申请sina应用时设置的地址	
	AuthInfo mAuthInfo;
	SsoHandler mSsoHandler;
	SyncAccount mSyncAccount;
	boolean mAsUser;
	boolean mAuthOver;
	AsyncOathLogin mAsyncLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		mSyncAccount=(SyncAccount)CacheService.get("SyncAccount",true);
		mAsUser=intent.getBooleanExtra("AsUser", false);
		mAuthInfo = new AuthInfo(this, "YOUR_SINA_APP_KEY", REDIRECT_URL, SCOPE);
		mSsoHandler = new SsoHandler(this, mAuthInfo);
		mSsoHandler.authorize(new AuthDialogListener());
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns true so every touch is consumed; the activity closes only when no login was
		// started or the started one is no longer active.
		if (mAsyncLogin==null || !mAsyncLogin.isActive())
			finish();	// 在认证结束或没进行登录时退出
		return true;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 调用sso回调函数
		if (mSsoHandler != null) {
			// Without this forwarding, AuthDialogListener would never receive the SSO result.
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			String token=values.getString("access_token");
			String uid=values.getString("uid");
			// A token that is null, empty or a single character, such as "x", is rejected and no
			// server login starts.
			if(token==null || token.length()<=1){
				finish();	// 结束此activity
				return;
			}
				// 认证完成,登入服务器
			mAsyncLogin=new AsyncOathLogin(mAsUser, LoginSinaAct.this,token,uid,mSyncAccount);
			mAsyncLogin.execute();
		}

		@Override
		public void onCancel() {
			finish();	// 结束此activity
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(LoginSinaAct.this,
					"授权认证出错！", Toast.LENGTH_SHORT).show();
			finish();	// 结束此activity
		}
	}
	
}
