// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk.api;

public abstract class BaseResponse {
	public int errCode;
	public String errMsg, transaction;
}
