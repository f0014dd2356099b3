// Stand-in for the Tencent Weibo SDK: only the members this program calls; answers as when the Tencent Weibo client is not installed.
package com.tencent.weibo.sdk.android.component.sso;

public interface OnAuthListener {
	void onWeiBoNotInstalled();
	void onWeiboVersionMisMatch();
	void onAuthPassed(String name, WeiboToken token);
	void onAuthFail(int result, String err);
}
