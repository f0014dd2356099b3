// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk.api;

import android.os.Bundle;

public class ProvideMessageForWeiboRequest extends BaseRequest {
	public ProvideMessageForWeiboRequest(Bundle b) {
		transaction = b.getString("transaction");
	}
}
