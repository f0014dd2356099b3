/*
 * Adapts a WebView to the pull-to-refresh base: pulling from the start is allowed only at scroll
 * offset 0, pulling from the end is never allowed, and no scroll listener is installed.
 */
package com.widget.pullrefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context, WebView refreshableView) {
		super(context, refreshableView, null);
		// Detaches child 0 of this layout without requesting a layout pass.
		detachViewFromParent(0);
	}

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshWebView(Context context, AnimationStyle animStyle) {
		super(context, animStyle);
	}

	@Override
	protected boolean isReadyForPullStart() {
		return mRefreshableView.getScrollY() == 0;
	}
	
	@Override
	protected boolean isReadyForPullEnd() {
		return  false;
	}

	@Override
	protected void setScrollListener() {  }

}
