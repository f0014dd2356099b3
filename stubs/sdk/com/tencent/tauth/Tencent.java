// Stand-in for the QQ (Tencent Open) SDK: only the members this program calls; answers as when QQ is not installed / the user cancels.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class Tencent {
	public static class QQToken {
		public final String appId;

		QQToken(String appId) { this.appId = appId; }
	}

	private final QQToken token;

	private Tencent(String appId) { token = new QQToken(appId); }

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public QQToken getQQToken() { return token; }

	public void login(Activity activity, String scope, IUiListener listener) {
		listener.onCancel();
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onCancel();
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
