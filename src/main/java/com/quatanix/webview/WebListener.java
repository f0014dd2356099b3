/*
 * Callbacks that deliver page load progress and page titles from a WebView.
 */
package com.quatanix.webview;

import android.webkit.WebView;

public interface WebListener {
    public void onProgressChanged(WebView view, int newProgress);
    public void onReceivedTitle(WebView view, String title);
}
