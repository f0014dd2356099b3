// Stand-in for the WeChat SDK: only the members this program calls; answers as when WeChat is not installed.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPI {
	boolean registerApp(String appId);
	boolean isWXAppInstalled();
	int getWXAppSupportAPI();
	boolean sendReq(BaseReq req);
	boolean sendResp(BaseResp resp);
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
