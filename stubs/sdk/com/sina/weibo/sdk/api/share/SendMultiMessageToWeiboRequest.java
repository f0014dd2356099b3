// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class SendMultiMessageToWeiboRequest extends BaseRequest {
	public WeiboMultiMessage multiMessage;
}
