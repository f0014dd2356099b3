/*
 * onStop and onDestroy both just call cancel, which dismisses only while the window is showing.
 */
package widget;

import android.widget.PopupWindow;

/**
 * 功能提示气泡；页面停止、销毁或用户打开该功能时收起
 */
public class PopwndTip extends PopupWindow {

	public void cancel() {
		if (isShowing())
			dismiss();
	}

	/** @param tipId 该提示对应的新功能标记 */
	public void onStop(int tipId) {
		cancel();
	}

	public void onDestroy() {
		cancel();
	}
}
