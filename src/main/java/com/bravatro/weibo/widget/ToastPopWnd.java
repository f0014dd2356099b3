/*
 * Shows a small popup centred on an activity's decor view, keeping at most one instance in a
 * static field. show records a pending request; if the decor view has no window yet, it retries
 * once after 500 ms. cancel clears the request so that a delayed show is dropped.
 */
package com.bravatro.weibo.widget;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.bravatro.weibo.R;
import com.bravatro.weibo.config.MyEnvironment;

/**
 * 在界面中央以PopupWindow显示提示面板，每个Activity共用一个实例
 */
public class ToastPopWnd implements ToastDisplay{

    static ToastPopWnd _toastPopWnd;

    PopupWindow mWndPop;
    Activity mActivity;
    View mArchorView;
    boolean mPendShow;

    /**
     * The cached instance is reused only for the same Activity object; any other activity replaces
     * it, and cancel(Activity) then ignores the old one.
     */
    public static ToastPopWnd get(Activity activity){
        return (_toastPopWnd==null||!_toastPopWnd.isSameContext(activity))?(_toastPopWnd=new ToastPopWnd(activity)):_toastPopWnd;
    }

    private ToastPopWnd(Activity context) {
        mActivity = context;
        mArchorView = context.getWindow().getDecorView();
        View view = context.getLayoutInflater().inflate(R.layout.toast_pop_wnd,null);
        mWndPop = new PopupWindow(view);
        int PxDip10 = MyEnvironment.PxDip10;
        mWndPop.setWidth(PxDip10 * 5);
        // A square popup, five times MyEnvironment.PxDip10 on each side.
        mWndPop.setHeight(PxDip10 * 5);
    }

    @Override
    public void show() {
        mPendShow = true;

        if(!mWndPop.isShowing()){
            // A window token means the decor view is attached, which showAtLocation needs.
            if(mArchorView.getWindowToken()!=null){
                mWndPop.showAtLocation(mArchorView, Gravity.CENTER, 0, 0);
            }else{
                mArchorView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mPendShow&&mArchorView.getWindowToken() != null) {
                            mWndPop.showAtLocation(mArchorView, Gravity.CENTER, 0, 0);
                        }
                    }
                }, 500);
            }
        }
    }

    @Override
    public void show(String title,int type) {
        // type is passed on as the Toast duration.
        cancel();

        Toast toast = Toast.makeText(mActivity, title, type);
        toast.setGravity(Gravity.CENTER,0,0);
        toast.show();
    }

    @Override
    public void cancel() {
        mPendShow = false;
        if (mWndPop != null && mWndPop.isShowing()&&mArchorView.getWindowToken()!=null) {

            mWndPop.dismiss();
        }
    }

    public static void cancel(Activity context) {
        ToastPopWnd pop = _toastPopWnd;
        if (pop != null&&pop.isSameContext(context) ) {
            pop.cancel();
        }
    }

    private boolean isSameContext(Activity context){
        return mActivity==context;
    }
}
