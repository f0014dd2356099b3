// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.sina.weibo.sdk.api.BaseRequest;
import com.sina.weibo.sdk.api.BaseResponse;
import com.sina.weibo.sdk.api.IWeiboAPI;
import com.sina.weibo.sdk.api.IWeiboHandler;

public class WeiboSDK {
	public static IWeiboAPI createWeiboAPI(Context context, String appKey) {
		return new IWeiboAPI() {
			public boolean registerApp() { return false; }
			public boolean responseListener(Intent intent, IWeiboHandler.Response handler) { return false; }
			public boolean sendRequest(Activity activity, BaseRequest req) { return false; }
			public boolean sendResponse(BaseResponse resp) { return false; }
		};
	}
}
