/*
 * Holds the static methods a web page reaches through the VLOOKJSBridge object that WebviewAct
 * registers with this class. The invoke that takes only a callback answers just the authorize tag:
 * it checks the page host on a worker thread, then replies through BridgeInterface. The invoke
 * that takes a JSON object maps navigation tags to activities started from the top BaseActivity.
 * The remaining methods echo their arguments, reload the page or close it.
 */
package com.quatanix.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import com.quatanix.common.IntentFactory;
import com.quatanix.creator.FodderFavAct;
import com.quatanix.webview.bridge.JsCallback;
import com.widget.Logger;
import com.widget.support.BaseActivity;
import com.widget.util.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * WebView javascript调用落地类,这是个方法集合,提供给web端调用。
 * 这个类一般用来放些通用化性质的JS调用的本地方法实现。
 */
public class HostJsScope {

    /**
     * 示范给webView创建自定义对象类型的返回值的类,网页可直接使用对象的成员
     */
    public static class RetJavaObj {
        public int intField;
        public String strField;
        public boolean boolField;
    }

    /**
     * Returns a one-element list holding a RetJavaObj with the fixed values 1, "mine str" and
     * true; the WebView argument is not read.
     */
    public static List<RetJavaObj> retJavaObject(WebView webView) {
        RetJavaObj obj = new RetJavaObj();
        obj.intField = 1;
        obj.strField = "mine str";
        obj.boolField = true;

        List<RetJavaObj> lis = new ArrayList<RetJavaObj>();
        lis.add(obj);
        return lis;
    }

    /**
     * Both overloads return their argument unchanged, one for int and one for String.
     */
    public static int overloadMethod(WebView webView, int a) {
        return a;
    }

    public static String overloadMethod(WebView webView, String s) {
        return s;
    }

    /**
     * Returns the long unchanged.
     */
    public static long passLongType(WebView webView, long a) {
        return a;
    }

    /**
     * Only the tag authorize does anything; other tags are logged in debug builds and dropped
     * without calling back.
     */
    public static void invoke(WebView webView, final String tag, final JsCallback funCallback) {
        if(Logger.isDebug()){
            Logger.d("web js invoke tag:" + tag);
        }
        if("authorize".equals(tag)){
            // 在子线程中校验页面来源，通过后回到主线程回调授权信息
            final Handler handler=new Handler(){
                public void handleMessage(android.os.Message msg) {
                    BridgeInterface.authorize(funCallback);
                };
            };
            // The URL is read here, before the thread starts, and the worker uses only this
            // captured value.
            final String url=webView.getUrl();
            Thread thread=new Thread(){
                public void run() {
                    // A null URL gives a null host, which isVlookHost rejects.
                    String host= url == null ? null : Uri.parse(url).getHost();
                    if(!isVlookHost(host)){
                        Logger.e("web js author invoked from none vlook html,"+url);
                        // A failed check sends no message, so the callback never fires.
                        return;
                    }
                    handler.sendEmptyMessage(0);
                    
                }
            };
            thread.start();
        }
    }

    /**
     * Tags missing from the switch are ignored. When jo is null, the cases that need an id start
     * nothing and PLAY is skipped.
     */
    public static void invoke(WebView webView, String tag, JSONObject jo, JsCallback funCallback) {
        if(Logger.isDebug()){
            Logger.d("web js invoke tag:" + tag + " " + jo);
        }
        // Activities are started from the topmost BaseActivity rather than from the WebView's
        // context.
        final BaseActivity act=BaseActivity.getTop();
        long id;
        switch (tag) {
        case "REG":
            act.startActivity(IntentFactory.goRegUser());
            break;
        case "PORTAL":
            act.startActivity(IntentFactory.goMainActivityClear());
            break;
        case "SUBSECTION_SEARCH":
            act.startActivity(IntentFactory.goSearchFodder());
            break;

        case "SUBSECTION_DETAIL":     // 配乐详情页
            if (jo != null) {
                // optString gives an empty string for a missing key; only an id parsed to more
                // than zero opens the page.
                id = Helper.parseLong(jo.optString("sub_id"));
                if (id > 0) {
                    act.startActivity(IntentFactory.goFodderDetail(null, id));
                }
            }
            break;
        case "USER_DETAIL":     // 用户详情页
            if (jo != null) {
                id = Helper.parseLong(jo.optString("user_id"));
                if (id > 0) {
                    act.startActivity(IntentFactory.goUserHomepage(id, null));
                }
            }
            break;
        case "TOPIC_DETAIL":     // 话题详情页
            if (jo != null) {
                // Topic ids are parsed as int, unlike the long ids of the other detail pages.
                int topicId = Helper.parseInteger(jo.optString("topic_id"));
                if (topicId > 0) {
                    act.startActivity(IntentFactory.goTopicDetail(topicId));
                }
            }
            break;
        case "CREATION_CREATE":
            act.startActivity(IntentFactory.goFodderCar());
            break;
        case "LOGIN":
            act.startActivity(IntentFactory.goLogin());
            break;
        case "CREATION_DETAIL":     // 作品详情页
            if (jo != null) {
                id = Helper.parseLong(jo.optString("creation_id"));
                if (id > 0) {
                    act.startActivity(IntentFactory.goOpusDetail(null, id));
                }
            }
            break;
        case "PLAY":     // 播放
            if (jo != null) {
                // A missing url key passes an empty string, since optString returns one.
                act.startActivity(IntentFactory.goPlay(jo.optString("url")));
            }
            break;
        case "FAVORITE_LIST":     // 收藏列表
            // Uses an explicit Intent here instead of IntentFactory.
            act.startActivity(new Intent(act, FodderFavAct.class));
            break;
        }
    }

    /**
     * Target of the refresh link that WebviewAct's error page writes into the document.
     */
    public static void refresh(WebView webView) {
        webView.reload();
    }

    /**
     * Accepts a host whose last ".vlook." is followed by one non-empty label. For example,
     * "m.vlook.com" leaves "com" and passes, "m.vlook.co.uk" leaves "co.uk" and fails on the dot,
     * and "vlook.com" fails because it has no dot before vlook.
     */
    private static boolean isVlookHost(String host) {
        if (host == null) {
            return false;
        }
        int idx = host.lastIndexOf(".vlook.");
        if (idx == -1) {
            return false;
        }
        String tld = host.substring(idx + ".vlook.".length());
        return tld.length() > 0 && tld.indexOf('.') == -1;
    }

    /**
     * 退出当前activity
     */
    public static void goBack(WebView webView) {
        // Finishes only when the WebView sits in an Activity; otherwise nothing happens.
        if(webView.getContext() instanceof Activity){
            ((Activity)webView.getContext()).finish();
        }
    }

}
