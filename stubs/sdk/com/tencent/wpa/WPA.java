// Stand-in for the QQ WPA (chat with a QQ account) SDK: only the members this program calls; answers as when QQ is not installed.
package com.tencent.wpa;

import android.content.Context;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class WPA {
	public WPA(Context context, Tencent.QQToken token) {
	}

	public int startWPAConversation(String uin, String message) {
		return -1;
	}

	public boolean getWPAUserOnlineState(String uin, IUiListener listener) {
		listener.onError(new UiError(-1, "QQ not installed", null));
		return false;
	}
}
