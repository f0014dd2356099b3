// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboShareAPI {
	boolean registerApp();
	int getWeiboAppSupportAPI();
	boolean sendRequest(Activity activity, BaseRequest req);
	boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
