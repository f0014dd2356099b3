/*
 * Calls a page function that was handed to a bridged Java method, by its index in the injected
 * object's queue. Strings are JSON-quoted and other arguments go through String.valueOf, so
 * apply("ok", 3) on index 2 loads javascript:<injectedName>.callback(2,"ok",3). The function stays
 * in the queue, so apply can run more than once.
 */
package com.quatanix.webview.bridge;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * 网页传入的 js 回调函数，apply 时在页面中以参数调用它
 */
public class JsCallback {
    private final WebView webView;
    private final String injectedName;
    private final int index;

    public JsCallback(WebView webView, String injectedName, int index) {
        this.webView = webView;
        this.injectedName = injectedName;
        this.index = index;
    }

    public void apply(Object... args) {
        final StringBuilder js = new StringBuilder("javascript:").append(injectedName)
                .append(".callback(").append(index);
        for (Object arg : args) {
            js.append(',').append(arg instanceof String ? JSONObject.quote((String) arg) : String.valueOf(arg));
        }
        js.append(')');
        // Posted, so apply may be called from any thread while the load itself runs on the view's
        // UI thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(js.toString());
            }
        });
    }
}
