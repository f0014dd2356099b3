// Stand-in for the WeChat SDK: only the members this program calls; answers as when WeChat is not installed.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			public boolean registerApp(String id) { return false; }
			public boolean isWXAppInstalled() { return false; }
			public int getWXAppSupportAPI() { return 0; }
			public boolean sendReq(BaseReq req) { return false; }
			public boolean sendResp(BaseResp resp) { return false; }

			// A reply from WeChat carries its errCode in the intent's extras.
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				Bundle b = intent == null ? null : intent.getExtras();
				if (b == null || !b.containsKey("errCode")) return false;
				handler.onResp(new SendAuth.Resp(b));
				return true;
			}
		};
	}
}
