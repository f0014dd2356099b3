// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class WeiboShareSDK {
	public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboShareAPI() {
			public boolean registerApp() { return false; }
			public int getWeiboAppSupportAPI() { return -1; }
			public boolean sendRequest(Activity activity, BaseRequest req) { return false; }
			public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) { return false; }
		};
	}
}
