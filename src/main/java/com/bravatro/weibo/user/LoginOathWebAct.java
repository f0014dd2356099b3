/*
 * Runs a browser-based OAuth 2 implicit-grant login for the SyncAccount cached by LoginChoiceAct.
 * startLoad picks the provider's authorize URL from the account id and loads it in a WebView.
 * MyWebClient watches page starts for the app's callback address, stops loading there and reads
 * access_token and openid from the URL fragment. A usable token goes to AsyncOathLogin together
 * with the AsUser flag; otherwise a failure toast is shown and the activity finishes.
 * MyChromeClient feeds load progress to setWebProgress.
 */
package com.bravatro.weibo.user;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.BaseFrameUser;
import com.bravatro.weibo.R;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.http.HttpUrl;
import com.bravatro.weibo.model.SyncAccount;

/**
 * 授权帐号登录，授权结果通过回调地址返回。<br/>
 * 在MyWebClient.onPageStarted中遇到回调地址时终止加载，并获得授权码。<br/>
 * 由于CookieManager.getInstance().removeAllCookie();登录会话信息不被保存。
 */
public class LoginOathWebAct extends Activity implements View.OnClickListener {

	WebView mWebView;
	//进度条
	ProgressBar mProgressBar;
	SyncAccount mSyncAccount;
	/**
	 * Authorize URL chosen in startLoad; the refresh button reloads it.
	 */
	String mUrl;
	boolean mAsUser;
	AsyncOathLogin mAsyncLogin;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Read under the key that LoginChoiceAct.accountLogin writes. The account must be present,
		// because its name is used at once in the title.
		mSyncAccount = (SyncAccount)CacheService.get("SyncAccount", true);
		mAsUser = intent.getBooleanExtra("AsUser", false);		
		
        new BaseFrameHead(this, R.layout.ad_webview, false, BaseFrameUser.BAR_VISIBLE_REFRESH|BaseFrameUser.BAR_VISIBLE_BACK, mSyncAccount.accountName+"登录");		
		loadControls();
		
		startLoad();
	}
	@Override
	protected void onDestroy() {
		CookieManager.getInstance().removeAllCookie();
		super.onDestroy();
	}
	
	@Override
    public void onDetachedFromWindow() {
        // clear up the webview
        super.onDetachedFromWindow();
        mWebView.destroy();
    }
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		case R.id.refresh:
			if(Helper.isValidUrl(mUrl))
				mWebView.loadUrl(mUrl);
			break;
		}
	}
	

	private void loadControls(){
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.refresh).setOnClickListener(this);
		
		mWebView = (WebView) findViewById(R.id.web_view);
		// JavaScript is on for the provider login pages, and WebView password saving is off.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		mWebView.setWebViewClient(new MyWebClient());
		mWebView.setWebChromeClient(new MyChromeClient());	
		
		mProgressBar = (ProgressBar)findViewById(R.id.progress);
	}
	
	private void startLoad(){
		// Each branch asks for response_type=token, so the provider returns the token in the
		// fragment after '#'. That is why onPageStarted parses the URL with '#'. If no id matches,
		// mUrl stays unset and Helper.isValidUrl decides whether to finish.
		if(mSyncAccount.accoutId==SyncAccount.ID_renren){
			mUrl = "https://graph.renren.com/oauth/authorize?client_id=RENREN_CLIENT_ID&redirect_uri=http://www.app.example/&response_type=token&display=mobile";			
		}else if(mSyncAccount.accoutId==SyncAccount.ID_sina){
			mUrl = "https://api.weibo.com/oauth2/authorize?client_id=WEIBO_CLIENT_ID&redirect_uri=http://www.app.example/&response_type=token&display=mobile";	
		}else if(mSyncAccount.accoutId==SyncAccount.ID_douban){
			mUrl = "https://www.douban.com/service/auth2/auth?client_id=DOUBAN_CLIENT_ID&redirect_uri=http://www.app.example/&response_type=token";	
		}else if(mSyncAccount.accoutId==SyncAccount.ID_qqwb){
			mUrl = "https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id=TENCENT_CLIENT_ID&redirect_uri=http://www.app.example/openSite/tencent&response_type=token";
		}
		
		if(Helper.isValidUrl(mUrl)){
			mWebView.loadUrl(mUrl);
		}else{
			finish();
		}
	}
	
	/**
	 * Hands the token and openid to AsyncOathLogin along with mAsUser and the account, and keeps
	 * the task in mAsyncLogin.
	 */
	private void loginOk(String token, String openid){
		mAsyncLogin =new AsyncOathLogin(mAsUser, this, token, openid,  mSyncAccount);
		mAsyncLogin.execute();	
	}
	
	/**
	 * Values under 10 are raised to 10 so the bar shows some fill at once; for example, 3 shows as
	 * 10. Below 100 the bar is shown and updated. At 100 it is hidden, and a non-empty page title
	 * replaces the header title.
	 */
	public void setWebProgress(int nProgress) {
		if(nProgress<10) nProgress = 10;
		if(nProgress<100){
			if(mProgressBar.getVisibility()!=View.VISIBLE){
				mProgressBar.setVisibility(View.VISIBLE);
			}
			mProgressBar.setProgress(nProgress);
	    } else {
	    	mProgressBar.setVisibility(View.GONE);
	    	
	    	String title = mWebView.getTitle();
	    	if(title!=null && title.length()>0){
	    		TextView textTitle = (TextView)findViewById(R.id.title);
	    		textTitle.setText(title);
	    	}
	    }
	}
    
    private class MyWebClient extends WebViewClient {
    	
    	long pageOathTime;//避免onPageStarted加载2次
       @Override
       public boolean shouldOverrideUrlLoading(WebView view, String url) {
           // Valid URLs load in this same WebView, and anything else is dropped.
           if(Helper.isValidUrl(url))                	
               view.loadUrl(url);

           // Return true to prevent Android View system from
           // launching another internet browser.
           return true;
       }
       
       @Override
       public void onPageStarted(WebView view, String url, Bitmap favicon) {
    	   // Only URLs starting with the callback prefix are intercepted, and at most once per
    	   // second through pageOathTime. The time is set first, so a second start of the same
    	   // redirect within that second is ignored.
    	   if(url!=null && System.currentTimeMillis()-pageOathTime > 1000 && url.startsWith("http://www.app.example")){
    		   pageOathTime = System.currentTimeMillis();
        	   //停止加载
        	   mWebView.stopLoading();
        	   // Loading stops before the callback page itself appears, and the parameters are
        	   // then read from the part after '#'.
        	   HttpUrl httpUrl =new HttpUrl(url, '#');
        	   String token = httpUrl.getParam("access_token");
        	   String openid = httpUrl.getParam("openid");
        	   // A missing token, or one of length 1 or less, counts as a refused authorization.
        	   if(token==null || token.length()<=1){
        		   Toast.makeText(LoginOathWebAct.this, mSyncAccount.accountName+"-授权失败...", Toast.LENGTH_SHORT).show();
    			   finish();
        		   
        	   }else{
        		   loginOk(token, openid);
        	   }	   
           }else
        	   super.onPageStarted(view, url, favicon);
       }
       
       @Override
       public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    	   // Any certificate error cancels the load instead of proceeding.
    	   handler.cancel();
       }
   }
    
    private class MyChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
              setWebProgress(newProgress);
        }

   }
    
}
