// Stand-in for the WeChat SDK: only the members this program calls; answers as when WeChat is not installed.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class GetMessageFromWX {
	public static class Req extends BaseReq {
	}

	public static class Resp extends BaseResp {
		public String transaction;
		public WXMediaMessage message;
	}
}
