/*
 * Shows a centred, non-touchable text popup over an activity's decor view. show runs at once when
 * the decor view already has a window token; otherwise it posts itself to run later. cancel drops
 * any pending post and dismisses the popup.
 */
package widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * 页面中央的提示文字（如列表为空），浮在页面上，不拦截触摸
 */
public class PopWndNotice implements Runnable {
	Activity mActivity;
	TextView mTxt;
	PopupWindow mWnd;

	public PopWndNotice(Activity activity, String title) {
		mActivity = activity;
		mTxt = new TextView(activity);
		mTxt.setGravity(Gravity.CENTER);
		mTxt.setText(title);
		mWnd = new PopupWindow(mTxt, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mWnd.setTouchable(false);
	}

	public void setTitle(String title) {
		mTxt.setText(title);
	}

	public void show() {
		View parent = mActivity.getWindow().getDecorView();
		// showAtLocation needs a window token, which exists only once the decor view is attached.
		if (parent.getWindowToken() == null)
			parent.post(this);
		else
			run();
	}

	@Override
	public void run() {
		// The isShowing check stops a second show from stacking, and a finishing activity gets no
		// popup.
		if (!mWnd.isShowing() && !mActivity.isFinishing())
			mWnd.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void cancel() {
		mActivity.getWindow().getDecorView().removeCallbacks(this);
		if (mWnd.isShowing())
			mWnd.dismiss();
	}
}
