// Stand-in for the QQ (Tencent Open) SDK: only the members this program calls; answers as when QQ is not installed / the user cancels.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);
	void onError(UiError e);
	void onCancel();
}
