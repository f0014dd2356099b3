/*
 * A centered toast with a spinning progress bar and a text line, kept on screen by re-showing it
 * every 2 seconds until it is cancelled. createToast hands out one shared instance, reusing it and
 * re-inflating its layout only when it was cancelled within the last 5 seconds. show() starts the
 * repeat loop that TimerRunnable runs on a Handler, and cancel() ends that loop and records the
 * time. showText reuses that recently cancelled toast for a one-off message without the spinner,
 * and otherwise falls back to a standard Toast.
 */
package com.widget;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 自定义toast
 */
public class CustomToast implements ToastDisplay {
    /**
     * Created with new Handler(), so TimerRunnable is posted to the Looper of the thread that
     * constructed this toast.
     */
    Handler mHandler = null;
    Toast mToast;
    ProgressBar mProgressBar;
    TextView mTextView;
    /**
     * True while no display loop runs. The constructor starts it true so the first show() goes
     * ahead, show() clears it, cancel() sets it again, and TimerRunnable ends its loop on seeing
     * it.
     */
    boolean isCancelled;
    boolean mPaused;
    Context mContext;
    /**
     * Time of the last cancel(). It stays 0 until then, so to createToast and showText a fresh
     * instance always counts as older than 5000 ms.
     */
    long mTimeAt;

    public CustomToast(Context context, int message) {
        this.mHandler = new Handler();
        this.mRunnable = new TimerRunnable();
        // mContext must be set before createProgressToast, which inflates the layout with it.
        this.mContext = context;
        this.mToast = createProgressToast(context);
        // mTextView is only assigned inside createProgressToast, so the text can be set only after
        // that call.
        this.mTextView.setText(message);
        this.isCancelled = true;
    }

    private Toast createProgressToast(Context context) {
        Toast toast = new Toast(context);
        View view = LayoutInflater.from(this.mContext).inflate(
                R.layout.toast, null);
        this.mTextView = ((TextView) view.findViewById(R.id.toast_title));
        this.mProgressBar = ((ProgressBar) view
                .findViewById(R.id.toast_progress));
        this.mProgressBar.setIndeterminateDrawable(context.getResources()
                .getDrawable(R.drawable.progress_interminate));
        this.mTextView.setTextColor(this.mContext.getResources().getColor(
                android.R.color.white));
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        return toast;
    }

    /**
     * Inflates a fresh layout into the existing Toast and points mTextView and mProgressBar at the
     * new views, which brings back the progress bar that show(String,int) hid.
     */
    private void resetProgressToast(Toast toast) {
        View view = LayoutInflater.from(this.mContext).inflate(
                R.layout.toast, null);
        this.mTextView = ((TextView) view.findViewById(R.id.toast_title));
        this.mProgressBar = ((ProgressBar) view
                .findViewById(R.id.toast_progress));
        this.mProgressBar
                .setIndeterminateDrawable(this.mContext.getResources()
                        .getDrawable(R.drawable.progress_interminate));
        this.mTextView.setTextColor(this.mContext.getResources().getColor(
                android.R.color.white));
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public static CustomToast createToast(Context context, int message) {
        // The instance is reused only when it was cancelled less than 5000 ms ago. If cancelled at
        // t=10000, a call at t=13000 reuses it and a call at t=15000 builds a new one.
        if (_toast == null || (System.currentTimeMillis() - _toast.mTimeAt) >= 5000) {
            _toast = new CustomToast(context, message);
        } else {
            _toast.resetProgressToast(_toast.mToast);
            _toast.mTextView.setText(message);
            _toast.mContext = context;
        }
        return _toast;
    }

    @Override
    public void cancel() {
        this.isCancelled = true;
        this.mToast.cancel();
        this.mTimeAt = System.currentTimeMillis();
    }

    TimerRunnable mRunnable;

    @Override
    public void show() {
        // Returns while a display loop is already running, so repeated calls do not start a second
        // timer chain.
        if (!this.isCancelled) {
            return;
        }
        this.isCancelled = false;
        this.mPaused = false;
        this.mToast.show();
        this.mHandler.postDelayed(this.mRunnable, 2 * 1000);
    }

    @Override
    public void show(String msg, int duration) {
        this.mTextView.setText(msg);
        this.mToast.setDuration(duration);
        this.mProgressBar.setVisibility(View.GONE);
        this.mToast.show();
        // Setting mPaused makes the next TimerRunnable tick end the loop, so this message shows
        // once for its own duration.
        this.mPaused = true;
    }

    public void setGravity(int gravity, int xOffset, int yOffset) {
        this.mToast.setGravity(gravity, xOffset, yOffset);
    }

    private class TimerRunnable implements Runnable {
        private TimerRunnable() {
        }

        @Override
        public void run() {
            // Each branch that returns ends the chain, because only the end of run posts the next
            // tick.
            if (CustomToast.this.isCancelled) {
                CustomToast.this.mToast.cancel();
                return;
            } else if (CustomToast.this.mPaused) {
                return;
            } else if (CustomToast.this.mContext instanceof Activity
                    && ((Activity) CustomToast.this.mContext).isFinishing()) {
                CustomToast.this.cancel();
                return;
            }
            CustomToast.this.mToast.show();
            // cancel() may have run during show(), so the flag is checked again before the next
            // tick is posted.
            if (CustomToast.this.isCancelled) {
                CustomToast.this.mToast.cancel();
            }
            CustomToast.this.mHandler.postDelayed(CustomToast.this.mRunnable,
                    2 * 1000);
        }
    }

    public static void showText(Context context, String msg, int duration) {
        // Same 5000 ms test as createToast. If it fails, a standard Toast is shown and _toast is
        // left untouched.
        if (_toast == null
                || ((System.currentTimeMillis() - _toast.mTimeAt) >= 5000)) {
            Toast.makeText(context, msg, duration).show();
        } else {
            _toast.show(msg, duration);
        }
    }

    static CustomToast _toast;
}
