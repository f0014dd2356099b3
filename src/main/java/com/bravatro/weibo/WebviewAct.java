/*
 * Hosts an in-app web page and turns page requests into app actions. onCreate builds the start
 * URL, clears cookies once if a preference asks for it, and loadControls wires the WebView to
 * MyWebClient, an injected chrome client and MyDownloadLis. Links holding "?cmd=" are handled by
 * callCmd instead of being loaded, and the title and progress callbacks update the header bar.
 * mExistPageTitle and mIsReceivedPageTitle are shared between the page callbacks and the download
 * listener, which decides whether to close the activity. share and wrapTokenUrl are static helpers
 * that other screens can call too.
 */
package com.bravatro.weibo;

import a.Config;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.blog.AsyncTaskBlog;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.LoaderService;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.IntentExtra;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.set.RewardSetAct;
import com.bravatro.weibo.sharesdk.RequestSinaAct;
import com.bravatro.weibo.sharesdk.RequestWxAct;
import com.bravatro.weibo.sharesdk.Tencentvb;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.user.LoginQQAct;
import com.bravatro.weibo.video.CameraAct;
import com.bravatro.weibo.webview.HostJsScope;
import com.quatanix.webview.InjectedChromeClient;
import com.bravatro.weibo.webview.WebListener;
import com.bravatro.weibo.widget.AlertDlg2;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import widget.WebviewHook;

/** 内嵌网页页面,支持页面内cmd指令、分享与下载处理 */
public class WebviewAct extends BaseActivity implements View.OnClickListener,WebListener
{
	/**
	 * Request codes kept as public constants for callers that start this screen for a result; this
	 * activity itself only reads the "Choice" extra in onActivityResult.
	 */
	public static final int REQUEST_CODE_PHONE_BIND=101;
	public static final int REQUEST_CODE_IDENTITY_REAL=102;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		
		String url=intent.getStringExtra("Url");
		Prefers pref=Prefers.getPrefers();
		// existAndDel reads the "CookieClear" flag and clears it, so cookies are wiped at most
		// once per flag set. Any cookie still reported for the URL afterwards is only logged.
		if (pref.existAndDel("CookieClear")){
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager=CookieManager.getInstance();
			cookieManager.removeAllCookie();
			if (url!=null){
				String cookie=cookieManager.getCookie(url);
				if (cookie!=null){
					Logger.w("webview cookie still exist after removeAll="+cookie);
				}
			}
		}
		if (url!=null&&!url.contains("user_id=")){
			if (url.contains("?"))url+="&user_id="+CacheService.getUid();
			else url+="?user_id="+CacheService.getUid();
		}
		mUrlInit=url;
		mTopicID=intent.getStringExtra("TopicID");
		mTopicTitle=intent.getStringExtra("Topic");
		webTitle=intent.getStringExtra("Title");
		mNextTitle=intent.getStringExtra("NextTitle");
		// An explicit Title wins over the topic name. If both are null, the header shows the raw
		// start URL.
		if (webTitle==null) webTitle=mTopicTitle;//优先生效Title
		
		// The header must be built before loadControls, which looks up views from this layout.
		new BaseFrameHead(this, R.layout.ad_webview,false,BaseFrameUser.BAR_VISIBLE_BACK,webTitle==null?mUrlInit:webTitle);
		loadControls();

		// A URL that fails the check, including a null one, shows a toast and closes the screen
		// without loading.
		if (Helper.isValidUrl(mUrlInit)){
			mWebView.loadUrl(mUrlInit);
		}else{
			Toast.makeText(this,"无效的Url访问...",Toast.LENGTH_SHORT).show();
			finish();
		}
		if (Logger.isDebug()) Logger.d("webview url="+mUrlInit);
	}

	@Override
	protected void onPause()
	{
		// Runs only when this screen is closing for good. If no other base activity is alive, it
		// opens the default entry screen so the user is not left with nothing.
		if (isFinishing()){//没有其他基础页面时,启动默认页面
			if (!BaseFrameUser.isExistBaseActivity()){
				Intent intent = new Intent(this, Config.DEFAULT_INTENT_CLASS);
				startActivity(intent);
			}
		}
		super.onPause();
	}
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Hands the WebView to WebviewHook when the window detaches, so its release runs as the
		// view leaves the screen.
		WebviewHook.release(mWebView);
	}
	@Override
	public void onBackPressed()
	{
		// Goes back through the page history unless the current page is the start URL. On the
		// start page the back key closes the screen even if history exists.
		if (mWebView.canGoBack()&&(! mUrlInit.equals(mWebView.getUrl()))) mWebView.goBack();
		else finish();
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
		case R.id.back:
			finish();
		break;
		case R.id.refresh:
        	popMenu();
		break;
      	case R.id.submit:
      		// The "next" button acts in this order: an explicit mNextUrl with a token added, then
      		// the reward function id, then fixed menu titles. A title with no match does nothing.
      		if (mNextUrl!=null) {
					Intent webIntent=IntentFactory.getWebIntent(this,wrapTokenUrl(mNextUrl),mNextTitle,"");
					startActivity(webIntent);
      		}else if (mNextFnID==NAVI_BAR_FN_ID_REWARD){
      			startActivity(new Intent(this,RewardSetAct.class));
      		}else if ("我的".equals(mNextTitle)){
      			startActivity(IntentFactory.getMyVdouIntent(this));
      		}else if ("任务中心".equals(mNextTitle)){
      			startActivity(IntentFactory.getTaskCenterIntent(this));
      		}else if ("消费记录".equals(mNextTitle)){
				Intent webIntent= IntentFactory.getWebIntent(this,ServerConst.wrapTokenUrl("http://mall.app.example/vdou/log"),"消费记录","");
				startActivity(webIntent);
      		}else if ("账单".equals(mNextTitle)){
				Intent webIntent=IntentFactory.getWebIntent(this,ServerConst.wrapTokenUrl("http://mall.app.example/fund/profitDetail"),"收益明细","");
				startActivity(webIntent);
			}
		break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Handles the choice returned by the pop menu (request code 100). Only the three menu
		// texts are acted on.
		if (resultCode==RESULT_OK){
			String text=data.getStringExtra("Choice");
			if ("用手机浏览器打开".equals(text)){
				AppHelper.startBrowser(this,mUrlInit);
			}else if ("刷新".equals(text)){
				Logger.d(mWebView.getUrl());
				mWebView.reload();
			}else if ("返回首页".equals(text)){
				BaseFrameUser.goHomeActivity(this);
				finish();
			}
		}
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
        // Returning false suppresses the system options menu and shows the custom pop menu in its
        // place.
        popMenu(); return false;
	}
	private void popMenu(){
        PopMenuAct.pop(this, 100, "刷新;返回首页;用手机浏览器打开");
	}
	/**
	 * Compared with mNextFnID in onClick to open the reward screen.
	 */
	private static final int NAVI_BAR_FN_ID_REWARD=100;//充值打赏按钮id
	WebView mWebView;
	ProgressBar mProgressBar;
	String mUrlInit;    //初始url地址
	String mTopicID;
	String mTopicTitle;
    String webTitle;     //传入指定标题
	int mNextFnID;      //导航指定功能属性（settingID)
	String mNextTitle;  //导航按钮标题
	String mNextUrl;    //指定最终跳转位置
	/**
	 * Stays true once any page has reported a title. The download listener closes the screen when
	 * it is still false, meaning the start URL went straight to a download.
	 */
	boolean mExistPageTitle; //是否收到过网页标题,下载处理后据此决定是否finish()
	/**
	 * Reset in onPageStarted and set in onReceivedTitle, so onPageFinished can fill in a title the
	 * page never reported.
	 */
	boolean mIsReceivedPageTitle;//当前页面是否已收到标题
	
	private final static boolean WEB_DEBUG=false;//开发时快速修改
	private void loadControls()
	{
		setNavigatorBack("关闭",this);
		if (mNextTitle!=null){
			setNavigatorNext(mNextTitle, this);
		}else{
			ImageView ibR=(ImageView) findViewById(R.id.refresh);
			ibR.setVisibility(View.VISIBLE);
			ibR.setImageResource(R.drawable.navigator_more);
			ibR.setOnClickListener(this);
		}
		mWebView = (WebView) findViewById(R.id.web_view);
		WebSettings settings = mWebView.getSettings();
		// JavaScript must stay on for the injected "VLOOKJSBridge" object and for the error page's
		// refresh link.
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
		settings.setBuiltInZoomControls(true);//显示缩放按钮
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);

		// The app cache lives in a "webViewH5" folder under the app cache directory and is capped
		// at 5 MB.
		String appCachePath = getCacheDir().getAbsolutePath()+"/webViewH5";
		settings.setAppCacheEnabled(true);
		settings.setAppCacheMaxSize(5*1024*1024);//5MB
		settings.setAppCachePath(appCachePath);

		settings.setDomStorageEnabled(true);
		mWebView.setWebViewClient(new MyWebClient());
		// Exposes HostJsScope to page scripts as "VLOOKJSBridge" and sends title and progress
		// callbacks back to this activity through WebListener.
		InjectedChromeClient wvcc=new InjectedChromeClient("VLOOKJSBridge", HostJsScope.class);
		wvcc.setWebListener(this);//Title支持
		mWebView.setWebChromeClient(wvcc);
		mWebView.setDownloadListener(new MyDownloadLis());
		mProgressBar=(ProgressBar)findViewById(R.id.progress);
		// Must run after mWebView is assigned, because it changes the WebView's layer type.
		closeHardwareIfThemeBlack();
		//隐藏缩放按钮
		if (MyEnvironment.API_LEVEL>=Build.VERSION_CODES.HONEYCOMB){
			try{
				// Called through reflection so the code still loads on API levels before
				// HONEYCOMB. Zoom still works through gestures, but the on-screen buttons are
				// hidden.
				Method setDisplayZoomControls=WebSettings.class.getMethod("setDisplayZoomControls",boolean.class);
				setDisplayZoomControls.invoke(settings,false);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**自定义Url跳转*/
	public class MyWebClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String urlStr){
	        boolean ret=true;
	        if (urlStr!=null){
	        	int index=urlStr.indexOf("?cmd=");
	        	if (index==-1||!callCmd(urlStr.substring(index+1))) ret=super.shouldOverrideUrlLoading(view, urlStr);
	        }
	        return ret;
	    }
	    
	    @Override
	    public void onReceivedError(WebView view, int errorCode,String description,String failingUrl){
            //加载url连接失败,失败则显示自定义错误信息
            view.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After a short delay, the failed page's body is replaced with a message and a
					// link that calls the bridge's refresh.
					String html="<br/><br/><br/><br/><br/><br/><br/><p align='center'>请求服务受阻,请尝试刷新</p> " +
							"<div style='text-align:center;font-size:20px'>    <a href='javascript:VLOOKJSBridge.refresh()'>刷  新</a></div>";
					String jvs="javascript:document.body.innerHTML=\""+html+"\"";
					view.loadUrl(jvs);
				}
			}, 10);
            // A toast is shown only for a connect error while the device has no network. Every
            // other failure is just logged.
            if (errorCode==WebViewClient.ERROR_CONNECT&&!NetManager.checkNetWork()){
                // 判断无网络
            	Toast.makeText(WebviewAct.this,"当前网络不可用,请检查网络设置",Toast.LENGTH_SHORT).show();
            }else {
                Logger.w("connect url fail:"+errorCode+" "+description+" "+failingUrl);
            }
        }
        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error){
        	// Any certificate error cancels the load, so pages with invalid HTTPS certificates
        	// never display.
        	handler.cancel();
        }
        @Override
        public void onLoadResource(WebView view, String urlStr){
            super.onLoadResource(view, urlStr);
        }
        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            // Falls back to the WebView's own title when the page reported none during this load.
            if (!mIsReceivedPageTitle) onReceivedTitle(view,mWebView.getTitle());
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (Logger.isDebug()) Logger.w("page start..."+url);
            // Clears the flag for each new page so the fallback in onPageFinished applies per
            // page.
            mIsReceivedPageTitle=false;
        }
    }
	@Override
	public void onProgressChanged(WebView view, int newProgress)
	{
		setWebProgress(newProgress);
	}
	public void setWebProgress(int nProgress){
		// Values below 10 are raised to 10 so the bar is always visible while loading. For
		// example, 3 shows as 10, 60 shows as 60, and 100 hides the bar.
		if(nProgress<10) nProgress=10;//最小显示10
		if(nProgress < 100) {
			if (mProgressBar.getVisibility()!=View.VISIBLE) mProgressBar.setVisibility(View.VISIBLE);
			mProgressBar.setProgress(nProgress);
		}else{
			mProgressBar.setVisibility(View.GONE);
		}
	}
	@Override
	public void onReceivedTitle(WebView view, String title)
	{
		// A null title leaves the header and both title flags unchanged.
		if (title!=null) {
			((TextView)findViewById(R.id.title)).setText(title);
			mExistPageTitle=true;
			mIsReceivedPageTitle=true;
		}
	}
	private boolean callCmd(String cmd){
		boolean isCall=true;
		// Commands are matched by substring in the order 1, 2, 7, 8, 9. Commands 1 and 2 return
		// false when no topic was passed in, so the URL loads normally. Commands 7 to 9 return
		// true even when their parameters are missing, so the URL is consumed without any action.
		if (cmd.indexOf("cmd=1")!=-1){
			if (mTopicTitle!=null) {
				CacheService.set("CameraTopic","#"+mTopicTitle+"#");//为CameraAct准备默认话题
				startActivity(new Intent(this,CameraAct.class));
			}else isCall=false;
		}else if (cmd.indexOf("cmd=2")!=-1){
			if (mTopicID!=null)	{//打开话题视频列表
        		Intent intent =new Intent(this, PublicVideosAct.class).putExtra("VideoType",PublicVideosAct.VIDEO_TYPE_TOPIC);
        		intent.putExtra("Param", mTopicID).putExtra("Title", "#"+mTopicTitle+"#");
        		startActivity(intent);
			}else isCall=false;
		}else if (cmd.indexOf("cmd=7")!=-1){//cmd=7&blog_id=
			String blogId= Helper.getUrlParam(cmd, "blog_id");
			if (blogId!=null&&blogId.length()>0) new AsyncTaskBlog(Helper.parseLong(blogId), this).execute();
		}else if (cmd.indexOf("cmd=8")!=-1){//cmd=8&user_id=
			String uid= Helper.getUrlParam(cmd, "user_id");
			if (uid!=null&&uid.length()>0) startActivity(new Intent(this, HomePageAct.class).putExtra("UId", Helper.parseLong(uid)));
		}else if (cmd.indexOf("cmd=9")!=-1){//9，分享: cmd=9&title=&adHome=&img=
			String title= Helper.getUrlParam(cmd, "title");
			String adHome=Helper.getUrlParam(cmd, "adHome");
			String img=Helper.getUrlParam(cmd, "img");
			if (title!=null&&adHome!=null){
				try {
					// Title, link and image arrive URL-encoded as UTF-8. A malformed escape throws
					// IllegalArgumentException, which is swallowed, so the share dialog simply
					// does not appear.
					share(this,  URLDecoder.decode(title,"UTF-8"), URLDecoder.decode(adHome,"UTF-8"), (img!=null)?URLDecoder.decode(img,"UTF-8"):null);
				} catch (UnsupportedEncodingException e) {
				} catch (IllegalArgumentException e) {
				}
			}
		}else isCall=false;
		return isCall;
	}
	public class MyDownloadLis implements DownloadListener {
		@Override//简单处理,apk->download, video->播放, 其他mimetype->浏览器启动
		public void onDownloadStart(final String url, String userAgent,
									String contentDisposition, final String mimetype, long contentLength) {
			String hint="将进入手机浏览器下载文件";
			final boolean apk;
			// A null or unrecognized MIME type is treated like any other file and opened in the
			// external browser after confirmation.
			if (mimetype!=null){
				if ("application/vnd.android.package-archive".equals(mimetype)) {
					hint="将要下载程序安装包"; apk=true;
				}else if (mimetype.indexOf("video/")!=-1){//视频直接播放
					startActivity(new Intent(WebviewAct.this,PlayerFullAct.class)
							.putExtra("PlayUrl",url));
					// Video URLs skip the dialog and play full screen. The screen closes only if
					// no page title was ever received.
					if (mExistPageTitle==false){
						finish();
					}
					return;
				}else apk=false;
			} else apk=false;
			// The dialog cannot be dismissed by touching outside it. After either button, the
			// screen closes when no page title was ever received.
			new AlertDlg2(WebviewAct.this,hint, true).setCancel("取消",true).
					setClickListener(new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which==R.id.ok){
						if (apk) AppHelper.startApkDownload(WebviewAct.this,url);
						else AppHelper.startBrowser(WebviewAct.this,url);
					}
					if (mExistPageTitle==false){
						finish();
					}
				}
			}).setCancelByOther(false).show();
		}
	}
	private void closeHardwareIfThemeBlack() {
		// Reflection keeps the code loadable on older API levels. Software layers are used only
		// with the black theme.
		if (MyEnvironment.API_LEVEL>=Build.VERSION_CODES.HONEYCOMB && ThemeSkinAct.isBlackTheme()){//黑色主题下使用软件绘制层
			try{
				Method setLayerTyp= View.class.getMethod("setLayerType",new Class[]{int.class,Paint.class});
				setLayerTyp.invoke(mWebView,View.LAYER_TYPE_SOFTWARE,null);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * Starts loading the image early through LoaderService so it may be ready by the time a target
	 * is picked. Items 0 to 5 of the grid map to Sina, QQ, WeChat friend, WeChat moments, Tencent
	 * Weibo and SMS.
	 */
	public static void share(final Activity activity,final String title,final String url,final String imgUrl) {
		//预加载分享图片
		if (imgUrl!=null) LoaderService.getService().getUrlProfile(imgUrl);
		new AlertDlg2(activity).setGridMenu(new String[]{"新浪微博",
				"QQ","微信好友","微信朋友圈",
				"腾讯微博","短信分享"},
				new int[]{R.drawable.account_sina,R.drawable.account_qq,
						R.drawable.share_wx,R.drawable.share_wx_friend,
						R.drawable.account_qqwb,R.drawable.share_sms}).setClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which==0){//新浪微博
					Intent sinaIntent = new Intent(activity, RequestSinaAct.class).putExtra(
							IntentExtra.TITLE, title).putExtra(IntentExtra.URL, url).putExtra(IntentExtra.IMG_URL, imgUrl);
					activity.startActivity(sinaIntent);
				}else if (which==1){ //QQ
					LoginQQAct.shareToQQ(activity, title, url, imgUrl);
				}else if (which==2){//微信好友
					// The "SceneSession" flag separates the two WeChat targets: true for a chat
					// with a friend, false for moments.
					Intent weixinIntent = new Intent(activity, RequestWxAct.class).
							putExtra("SceneSession", true).putExtra(IntentExtra.TITLE,title).putExtra(IntentExtra.URL,url).putExtra(IntentExtra.IMG_URL,imgUrl);
					activity.startActivity(weixinIntent);
				}else if (which==3){//微信朋友圈
					Intent weixinIntent = new Intent(activity, RequestWxAct.class).
							putExtra("SceneSession", false).putExtra(IntentExtra.TITLE,title).putExtra(IntentExtra.URL,url).putExtra(IntentExtra.IMG_URL,imgUrl);
					activity.startActivity(weixinIntent);
				}else if (which==4){//腾讯微博
					new Tencentvb(activity).share(title,url,imgUrl);
				}else if (which==5){//短信分享
					// The SMS body is the title and the link joined by a space, with no recipient
					// given.
					String smsDes=(title+" "+url);
					if (smsDes!=null) Helper.sendSms(activity,null,smsDes);
				}
			}
		}).show();
	}
	/**
	 * Passes no TopicID or NextTitle, so the menu button appears in place of a next button and
	 * cmd=1 and cmd=2 are not handled.
	 */
	public static void start(Activity activity,String url,String title){
		activity.startActivity(new Intent(activity,WebviewAct.class)
				.putExtra("Url",url)
				.putExtra("Title",title));
	}
	/** 自动补上user_tocken参数 */
	public static String wrapTokenUrl(String url){
		if (!url.contains("?")) url+='?';
		if (!url.contains("user_tocken=")) url+="&user_tocken="+CacheService.getToken();
		return url;
	}
	final class JavaScriptBridge {
		/**
		 * Ignores functionName and param and returns errno 0, msg "ok" and the cached token under
		 * "data".
		 */
		public JSONObject invoke(String functionName, Object param) {
			JSONObject result=new JSONObject();
			try{
				result.put("errno", 0);
				result.put("msg", "ok");
				JSONObject jData=new JSONObject();
				jData.put("token", CacheService.getToken());
				result.put("data", jData);
			}catch (JSONException e){
				e.printStackTrace();
			}
			return result;
		}
	}
}
