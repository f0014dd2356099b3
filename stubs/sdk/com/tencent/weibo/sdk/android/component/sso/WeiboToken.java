// Stand-in for the Tencent Weibo SDK: only the members this program calls; answers as when the Tencent Weibo client is not installed.
package com.tencent.weibo.sdk.android.component.sso;

public class WeiboToken {
	public String accessToken, openID;
	public long expiresIn;
}
