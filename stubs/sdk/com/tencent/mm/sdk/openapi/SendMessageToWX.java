// Stand-in for the WeChat SDK: only the members this program calls; answers as when WeChat is not installed.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {
	public static class Req extends BaseReq {
		public static final int WXSceneTimeline = 1;
		public int scene;
		public WXMediaMessage message;
	}
}
