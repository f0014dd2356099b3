// Stand-in for the Tencent Weibo SDK: only the members this program calls; answers as when the Tencent Weibo client is not installed.
package com.tencent.weibo.sdk.android.component.sso;

import android.content.Context;

public class AuthHelper {
	private static OnAuthListener listener;

	public static void register(Context context, long appId, String appSecret, OnAuthListener l) {
		listener = l;
	}

	public static void unregister(Context context) {
		listener = null;
	}

	public static void auth(Context context, String extra) {
		if (listener != null) listener.onWeiBoNotInstalled();
	}
}
