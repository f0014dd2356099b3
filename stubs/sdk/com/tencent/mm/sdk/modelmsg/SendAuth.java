// Stand-in for the WeChat SDK: only the members this program calls; answers as when WeChat is not installed.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {
	public static class Req extends BaseReq {
		public String scope, state;
	}

	public static class Resp extends BaseResp {
		public String code, state;

		public Resp(Bundle b) {
			if (b == null) return;
			errCode = b.getInt("errCode");
			code = b.getString("code");
			state = b.getString("state");
		}
	}
}
