// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk.api;

import android.app.Activity;
import android.content.Intent;

public interface IWeiboAPI {
	boolean registerApp();
	boolean responseListener(Intent intent, IWeiboHandler.Response handler);
	boolean sendRequest(Activity activity, BaseRequest req);
	boolean sendResponse(BaseResponse resp);
}
