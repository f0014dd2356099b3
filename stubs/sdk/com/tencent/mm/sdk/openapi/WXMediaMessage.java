// Stand-in for the WeChat SDK: only the members this program calls; answers as when WeChat is not installed.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {
	public String title, description;
	public byte[] thumbData;
	public WXVideoObject mediaObject;

	public WXMediaMessage(WXVideoObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
