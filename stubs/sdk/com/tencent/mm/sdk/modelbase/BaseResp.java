// Stand-in for the WeChat SDK: only the members this program calls; answers as when WeChat is not installed.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
	}
	public int errCode;
}
