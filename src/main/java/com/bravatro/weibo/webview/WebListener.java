/*
 * Extends the library web listener with page title and loading progress callbacks.
 */
package com.bravatro.weibo.webview;

import android.webkit.WebView;

public interface WebListener extends com.quatanix.webview.WebListener {
    public void onReceivedTitle(WebView webview,String title);
    public void onProgressChanged(WebView view, int newProgress);
}
