/*
 * Dispatches named calls from page JavaScript to native code; only the "authorize" tag does
 * anything, and any other tag, including null, is ignored.
 */
package com.bravatro.weibo.webview;

import android.webkit.WebView;

import com.quatanix.webview.bridge.JsCallback;

/**
 * 网页js可调用的本地方法集合（由InjectedChromeClient注入为VLOOKJSBridge）
 */
public class HostJsScope {

	/** tag为authorize时把当前用户的token、uid和主题回调给网页 */
	public static void invoke(WebView webView, String tag, JsCallback funCallback) {
		if ("authorize".equals(tag))
			BridgeInterface.authorize(funCallback);
	}
}
