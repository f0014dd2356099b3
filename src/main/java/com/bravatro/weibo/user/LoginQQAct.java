/*
 * Runs QQ login through the Tencent SDK as soon as the activity is created, then hands a non-empty
 * access token and its openid to AsyncOathLogin along with the cached SyncAccount and the AsUser
 * flag from the intent. A JSON error, an SDK error, a cancel or an empty token closes the
 * activity. onActivityResult passes the SDK's result back to the same Tencent instance, so auth()
 * must already have run. Static helpers reuse the same app id to share a link to QQ, to open a
 * support conversation and to query that contact's online state, without needing an instance of
 * the activity.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.VBlog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.wpa.WPA;

import org.json.JSONObject;

/**
 * 进入QQ认证界面
 */
public class LoginQQAct extends Activity{
	/**
	 * Every Tencent.createInstance call in this class uses this id, both in login and in the
	 * static helpers.
	 */
	static final String appid = "YOUR_QQ_APP_ID";
	/**
	 * Comma-separated permission list that login() requests from the user.
	 */
	final String scope = "get_user_info,get_info,get_fanslist,get_idollist,add_t,add_pic_t,add_share,add_idol";	// 需要授权的功能	
	Tencent mTencent;	
	String mAccessToken;
	String mOpenId;

	SyncAccount mSyncAccount;
	boolean mAsUser;
	AsyncOathLogin mAsyncLogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// Read once here and passed unchanged to AsyncOathLogin after authorization succeeds.
		mSyncAccount=(SyncAccount)CacheService.get("SyncAccount",true);
		mAsUser=intent.getBooleanExtra("AsUser", false);
		auth();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Closes the activity when mTencent was never created or its onActivityResult returns
		// false for this result.
		if (mTencent==null || !mTencent.onActivityResult(requestCode, resultCode, data))
			finish();
	}
	
	private void auth(){
		// Kept in a field because onActivityResult must forward results to this same instance.
		mTencent=Tencent.createInstance(appid, this);
		IUiListener listener = new BaseUiListener();  
		mTencent.login(this, this.scope, listener);  
	}	
    private class BaseUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
        	if (response != null){
                try {
					// If the response lacks a key, getString throws; the catch swallows it, and
					// the token check below decides whether to close.
					JSONObject jso=(JSONObject)response;
					mAccessToken =jso.getString("access_token");                
					mOpenId = jso.getString("openid");
					if(mAccessToken!=null&& mAccessToken.length()>0){
	                    mAsyncLogin=new AsyncOathLogin(mAsUser, LoginQQAct.this, mAccessToken, mOpenId,mSyncAccount);
	                    mAsyncLogin.execute();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
                	
        	}
        	// Runs after both success and failure paths; only a null or empty token closes here,
        	// so a started AsyncOathLogin keeps the activity open.
        	if (mAccessToken==null || mAccessToken.length()==0){	// 未登录成功
        		Logger.e("qq auth err"+ response);
        		finish();
        	}
        }

        @Override
        public void onError(UiError e) {
        	Logger.e("qq auth into onError");
    		finish();	// 未登录不需上传,直接返回
        }

        @Override
        public void onCancel() {  
			finish();	// 未登录不需上传,直接返回
        }
    }

    static public void shareToQQ(Activity ownerActivity,String title,String musicUrl,String imgUrl){
		Bundle bundle = new Bundle();    
	    bundle.putString("imageUrl", imgUrl);
	    bundle.putString("targetUrl",musicUrl);    
	    bundle.putString("title", title);    
	    bundle.putString("summary", musicUrl); 
	    bundle.putString("appName","示例应用");  
	    shareImp(ownerActivity, bundle,0);
    }
   
    static public void shareToQQ(Activity ownerActivity,VBlog blog){
		Bundle bundle = new Bundle();    
	    bundle.putString("imageUrl", blog.getImgUrl());
	    // For a repost, the link, title and summary come from the source blog, while the share log
	    // at the end still uses the outer blog's vId.
	    VBlog v2=blog.blogSrc==null ? blog : blog.blogSrc;
	    String url="http://"+ServerConst.HOST_WX_SHARE+"/show/weixin?bId="+v2.vId;
	    bundle.putString("targetUrl",url);    
	    String title=v2.des;
	    // Titles over 25 characters are cut to their first 20: a 30-character title becomes 20,
	    // and a 25-character title stays whole.
	    if (title!=null && title.length()>25)
	    	title=title.substring(0, 20);
	    bundle.putString("title", title);    
	    bundle.putString("summary", v2.nickName); 
	    bundle.putString("appName","示例应用");  
	    shareImp(ownerActivity, bundle,blog.vId);
    }
    
    static private void shareImp(Activity ownerActivity,Bundle bundle, final long vid){
		// Creates a fresh instance per share; only onComplete does anything, logging the share
		// with vid, which is 0 for the music variant.
		Tencent tencent=Tencent.createInstance(appid, ownerActivity);
		tencent.shareToQQ(ownerActivity, bundle, new IUiListener() {  
			 
            @Override  
            public void onComplete(Object response) { 
            	AsyncRLogger.getLogger().put(AsyncRLogger.ACT_QQ_CLIENT_SHARE, ""+vid);
            }  
 
            @Override  
            public void onError(UiError e) {  
            }
            @Override  
            public void onCancel() {  
            }  
		});
    }
    
    static public void qqVlkClient(Activity ownerActivity){
		Tencent tencent=Tencent.createInstance(appid, ownerActivity);
        WPA mWPA = new WPA(ownerActivity, tencent.getQQToken());
        // The same fixed contact number is used in queryClientStatus.
        String ESQ = "1234500000";
        // The welcome text carries the cached uid so the support side can identify the user.
        String welcomeStr = "我要id是"+CacheService.getUid()+",我要反馈";
        mWPA.startWPAConversation(ESQ, welcomeStr);    	
    }
    
    static public void queryClientStatus(Activity ownerActivity){
		Tencent tencent=Tencent.createInstance(appid, ownerActivity);
        WPA mWPA = new WPA(ownerActivity, tencent.getQQToken());
        mWPA.getWPAUserOnlineState("1234500000", new IUiListener(){
			@Override
			public void onError(UiError arg0) {
			}
			@Override
			public void onComplete(Object arg0) {
			}
			@Override
			public void onCancel() {
			}});
    }
}
