/*
 * Shows the URL from the Url extra in a WebView, appending the logged-in user's id and token as
 * query parameters before loading. The page can call HostJsScope through the VLOOKJSBridge object.
 * MyWebClient and the chrome client report load state back here, where onPageStarted,
 * onReceivedTitle and onPageFinished share two title flags and setWebProgress drives the progress
 * bar. Load errors replace the page body with a refresh link, and back navigation stops at the
 * start page.
 */
package com.quatanix.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.R;
import com.widget.AlertDlg;
import com.widget.Logger;
import com.widget.Prefers;
import com.widget.Session;
import com.widget.ViewHelper;
import com.widget.support.BaseActivity;
import com.widget.util.Helper;
import com.widget.util.NetManager;

import org.json.JSONException;
import org.json.JSONObject;

public class WebviewAct extends BaseActivity implements View.OnClickListener, WebListener {
    private static final int NAVI_BAR_FN_ID_REWARD = 100;
    public static final int REQUEST_CODE_PHONE_BIND = 101;
    public static final int REQUEST_CODE_IDENTITY_REAL = 102;
    /**
     * Holds the Url extra, and after onCreate the same URL with user parameters appended;
     * onBackPressed compares against this final value.
     */
    String mUrlInit;        // 参数中的url

    WebView mWebView;
    ProgressBar mProgressBar;

    String mTopicTitle;  // 话题标题

    String webTitle;

    // 网页是否已经指定过标题
    boolean mExistPageTitle;
    // 当前加载的页面是否已经收到标题
    boolean mIsReceivedPageTitle;

    // 调试网页时打开此开关
    private static final boolean WEB_DEBUG = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_act);
        setActionBarBack();
        setActionBarIconR(R.drawable.action_bar_more);
        Intent intent = getIntent();
        mUrlInit = intent.getStringExtra("Url");
        
        // This is a one-shot flag: it is cleared before the cookies are removed, so the wipe runs
        // once each time the flag is set.
        if(Prefers.getPrefers().getValue(Prefers.IND_WEBVIEW_CLEAN_COOKIE)!=null){
            Prefers.getPrefers().setValue(Prefers.IND_WEBVIEW_CLEAN_COOKIE, null);
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie(); 
            // Only logs if a cookie for the start URL survives removeAllCookie; loading continues
            // either way.
            if(mUrlInit!=null){
                String oldck=cookieManager.getCookie(mUrlInit);
                if(oldck!=null){
                    Logger.w("webview cookie still exist after removeAll="+oldck);
                }
            }
        }
        
        if (mUrlInit != null) {
            StringBuilder url=new StringBuilder(mUrlInit);
            if(url.indexOf("?")==-1) url.append('?');
            if(Session.logined()){
                url.append("&user_id=");
                url.append(Session.getUid());
                url.append("&user_token=");
                url.append(Session.getToken());
            }
            mUrlInit=url.toString();
        }
        
        webTitle = intent.getStringExtra("Title");
        // Falls back to mTopicTitle, and then to the URL itself for the action bar title.
        if(webTitle==null){
            webTitle=mTopicTitle;
        }
        setTitle(webTitle != null ? webTitle : mUrlInit);
        // loadControls must run before loadUrl, because it finds mWebView and sets up JavaScript,
        // the clients and caching.
        loadControls();
        // An invalid URL shows a toast and closes the activity instead of loading.
        if (Helper.isValidUrl(mUrlInit)) {
            mWebView.loadUrl(mUrlInit);
        } else {
            Toast.makeText(this, "无效的Url访问...", Toast.LENGTH_SHORT).show();
            finish();
        }
        if (Logger.isDebug()) {
            Logger.d("webview url=" + mUrlInit);
        }

    }

    /**
     * Frees the WebView's resources once the window goes away; the view must not be used after
     * destroy.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // 清除掉webView资源
        mWebView.removeAllViews();
        mWebView.destroy();
    }

    /**
     * Steps back through history only while the WebView shows something other than mUrlInit, so
     * going back stops once the start URL with its appended parameters is showing again.
     */
    @Override
    public void onBackPressed() {
        // 已回到初始页面时直接退出
        if (mWebView.canGoBack() && !mUrlInit.equals(mWebView.getUrl())) {
            mWebView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The right action bar icon opens a menu with a single refresh item, and index 0 reloads
        // the page.
        if(id == R.id.action_bar_iconR){
            String[] strs = {"刷新"};
            AlertDlg alertDlg = new AlertDlg(this, strs, v);
            alertDlg.setClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if(which == 0){
                        mWebView.reload();
                    }
                }
            });
            alertDlg.show();
        }
    }

    

    // 装载控件
    private void loadControls() {
        mWebView = (WebView) findViewById(R.id.web_view);
        WebSettings settings = mWebView.getSettings();
        // JavaScript must stay on for the VLOOKJSBridge calls and for the error page's refresh
        // link.
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        // 启用缓存
        StringBuilder cacheDirPath = new StringBuilder();
        cacheDirPath.append(getCacheDir().getAbsolutePath()).append("/webViewH5");
        String cacheDirPathStr = cacheDirPath.toString();// 缓存路径
        settings.setAppCacheEnabled(true);// 表示允许WebView使用缓存数据
        // 5 * 1024 * 1024 = 5,242,880 bytes.
        settings.setAppCacheMaxSize(5 * 1024 * 1024); // 设置WebView缓存的大小为5M
        settings.setAppCachePath(cacheDirPathStr); // 设置缓存路径
        settings.setDomStorageEnabled(true); // 允许访问DOM存储
        mWebView.setWebViewClient(new MyWebClient());

        // Exposes HostJsScope to the page as VLOOKJSBridge, and routes progress and title
        // callbacks to this activity through WebListener.
        InjectedChromeClient webClient = new InjectedChromeClient("VLOOKJSBridge", HostJsScope.class);
        webClient.setWebListener(this);
        mWebView.setWebChromeClient(webClient);
        mWebView.setDownloadListener(new MyDownloadLis());
        mProgressBar = (ProgressBar) findViewById(R.id.progress);

        closeHardwareIfThemeBlack();

        settings.setDisplayZoomControls(false);
    }
    
    final class JavaScriptBridge{
        /**
         * Returns an authorize-style reply that carries only the token, without the uid that
         * BridgeInterface adds; tag and jo are not read.
         */
        public JSONObject invoke(String tag, Object jo){
            JSONObject jo2=new JSONObject();
            try {
                jo2.put("errno", 0);
                jo2.put("msg", "ok");
                JSONObject data=new JSONObject();
                data.put("token", Session.getToken());
                jo2.put("data", data);
             } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return jo2;
        }
    }
    
    private void closeHardwareIfThemeBlack() {
    }

    public class MyDownloadLis implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            // Downloads are not handled inside the WebView; the URL goes to
            // ViewHelper.startBrowser.
            ViewHelper.startBrowser(WebviewAct.this, url);
        }
    };

    public class MyWebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 在新的loading时会收到null的情况，所以在这统一处理下
            if (url == null) {
                // Returning true consumes the null URL, so the WebView does nothing with it.
                return true;
            }

            // Non-null URLs keep the default behaviour of loading inside this WebView.
            return super.shouldOverrideUrlLoading(view, url);
        };

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            // After 10 ms the body is overwritten with a notice whose link calls
            // VLOOKJSBridge.refresh, which reloads through HostJsScope.refresh.
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(new StringBuilder().append("javascript:document.body.innerHTML=\"")
                            .append("<br/><br/><br/><br/><br/><br/><br/><p align='center'>请求服务受阻,请尝试刷新</p> <div style='text-align:center;font-size:20px'>    " + "<a href='javascript:VLOOKJSBridge.refresh()'>刷  新</a></div>").append("\"").toString());
                }
            }, 10);

            // The network toast shows only when the host lookup failed and no network is
            // available; every other error is just logged.
            if (errorCode == ERROR_HOST_LOOKUP && !NetManager.get().checkNetWork()) {
                Toast.makeText(WebviewAct.this, ViewHelper.getString(R.string.net_err), Toast.LENGTH_SHORT).show();
                // if error code is -6 ,is no network error
            } else {
                Logger.w("connect url fail:" + errorCode + " " + description + " " + failingUrl);
            }

        };

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error cancels the load, so the page is not shown.
            handler.cancel();

        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // If the chrome client delivered no title for this page, the WebView's own title is
            // used instead.
            if (!mIsReceivedPageTitle) {
                onReceivedTitle(view, mWebView.getTitle());
            }

        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            if (Logger.isDebug()) {
                Logger.w("page start..." + url);
            }
            // Reset on each page start so that onPageFinished knows whether a title arrived for
            // this load.
            mIsReceivedPageTitle = false;
        }
    }

    /**
     * Starts this activity with the Url and Title extras that onCreate reads.
     */
    public static void start(Activity act, String url, String title) {
        act.startActivity(new Intent(act, WebviewAct.class).putExtra("Url", url).putExtra("Title", title));
    }

    public static String wrapTokenUrl(String url) {
        if (!url.contains("?")) {
            url += "?";
        }
        if (!url.contains("user_tocken=")) {
            url += "&user_tocken=" + Session.getToken();
        }
        return url;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        setWebProgress(newProgress);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // Null titles are ignored, which leaves both flags untouched and the previous title on
        // screen.
        if (title != null) {
            ((TextView) findViewById(R.id.title)).setText(title);
            mExistPageTitle = true;
            mIsReceivedPageTitle = true;
        }
    }

    public void setWebProgress(int newProgress) {
        // Values below 10 are raised to 10, so 3 shows as 10 and 60 as 60, while 100 or more hides
        // the bar.
        if(newProgress<10) newProgress=10;
        if (newProgress < 100) {
            if (mProgressBar.getVisibility() != View.VISIBLE) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
            mProgressBar.setProgress(newProgress);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
