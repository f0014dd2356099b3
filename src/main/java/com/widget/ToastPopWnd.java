/*
 * Shows a small centered popup as a busy indicator over an activity's decor view, keeping one
 * cached instance for the activity last passed to get. show() marks a pending request and, if the
 * decor view has no window token yet, retries once after 500 ms, but only if cancel() has not
 * cleared the flag meanwhile. show(hint, duration) swaps the popup for a centered Toast.
 */
package com.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

public class ToastPopWnd implements ToastDisplay {
    PopupWindow mWndPop;
    View mArchorView;
    static ToastPopWnd _toastPopWnd;
    Activity mActivity;
    boolean mPendShow;

    public static ToastPopWnd get(Activity activity) {
        // A different activity replaces the cached instance.
        if(_toastPopWnd != null && _toastPopWnd.isSameContext(activity))
            return _toastPopWnd;
        return _toastPopWnd = new ToastPopWnd(activity);
    }

    private ToastPopWnd(Activity activity) {
        mActivity = activity;
        mArchorView = mActivity.getWindow().getDecorView();
        View ve = activity.getLayoutInflater().inflate(R.layout.toast_pop_wnd, null);
        mWndPop = new PopupWindow(ve);
        // A square five times PX_DIP10 pixels on each side.
        int w = ViewHelper.PX_DIP10 * 5;
        mWndPop.setWidth(w);
        mWndPop.setHeight(w);
    }

    @Override
    public void show() {
        mPendShow = true;
        if(!mWndPop.isShowing()) {
            if(mArchorView.getWindowToken() != null) mWndPop.showAtLocation(mArchorView, Gravity.CENTER, 0, 0);
            else mArchorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(mPendShow && mArchorView.getWindowToken() != null)
                        mWndPop.showAtLocation(mArchorView, Gravity.CENTER, 0, 0);
                }
            }, 500);
        }
    }

    @Override
    public void show(String hint, int duration) {
        cancel();
        Toast toast = Toast.makeText(mActivity, hint, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @Override
    public void cancel() {
        mPendShow = false;
        if(mWndPop == null) return;
        // Dismisses only while the anchor still has a window token.
        if(mWndPop.isShowing() && mArchorView.getWindowToken() != null) mWndPop.dismiss();
    }

    public static void cancel(Activity activity) {
        if(_toastPopWnd == null) return;
        // A popup owned by another activity is left alone.
        if(_toastPopWnd.isSameContext(activity)) _toastPopWnd.cancel();
    }

    private boolean isSameContext(Activity activity) {
        return mActivity == activity;
    }
}
