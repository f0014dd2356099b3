/*
 * Shows a progress dialog while an ExecuteAble runs on a worker thread, and polls the task for
 * progress on the handler's thread. The constructor shows the dialog at once. start launches the
 * work, and a timer message then refreshes the progress views every 300 ms until the task returns.
 * A final message then calls onComplete with whether the user cancelled.
 */
package com.widget.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.widget.R;

public class AlertDlgProgress implements View.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Created along with the instance, so it binds to the Looper of the thread that constructs the
     * dialog, normally the UI thread.
     */
    ProgressHandler handler = new ProgressHandler();
    static final int MSG_WHAT_TIMER = 100;
    static final int MSG_WHAT_OVER = 101;
    private AlertDialog dlg;
    private Button cancel;
    private ProgressBar mProgressBar;
    private TextView txtProgressDes, txtProgressValue;
    ExecuteAble executeAble;
    boolean manualCancel;
    static final int STYLE = 1;
    static final int STYLE_DLG = 0;
    static final int STYLE_MINI = 1;

    @SuppressWarnings("deprecation")
    public AlertDlgProgress(Activity context) {
        super();
        dlg = new AlertDialog.Builder(context).create();
        dlg.setCancelable(true);
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnCancelListener(this);
        dlg.show();
        // The content view is set on the dialog window after show(), and the progress views are
        // looked up in that same window.
        Window wd = dlg.getWindow();
        wd.setContentView(R.layout.alert_dlg_progress_mini);
        txtProgressDes = (TextView) wd.findViewById(R.id.progress_des);
        txtProgressValue = (TextView) wd.findViewById(R.id.progress_value);
        mProgressBar = (ProgressBar) wd.findViewById(R.id.progress_bar);
    }

    public void start(final ExecuteAble executeAble) {
        this.executeAble = executeAble;
        new Thread() {
            public void run() {
                handler.sendEmptyMessage(MSG_WHAT_TIMER);
                executeAble.run();
                // Cleared before the over message is sent so the timer tick stops rescheduling
                // itself.
                handler.setDoing(false);
                handler.sendEmptyMessage(MSG_WHAT_OVER);
                dlg.dismiss();
            }
        }.start();
        executeAble.refreshTitle(txtProgressDes);
    }

    private void cancel() {
        executeAble.stop();
        // Read later by onComplete, so it reports true when the user ended the dialog rather than
        // the task finishing on its own.
        manualCancel = true;
        dlg.dismiss();
    }

    public interface ExecuteAble extends Runnable {
        void onComplete(boolean isCancel);

        void refreshTitle(TextView textView);

        void stop();

        void refresh(TextView txtProgressValue,
                     ProgressBar mProgressBar);
    }

    private class ProgressHandler extends Handler {
        private boolean doing = true;

        public void setDoing(boolean b) {
            doing = b;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_WHAT_TIMER) {
                executeAble.refresh(txtProgressValue, mProgressBar);
                // Each tick reschedules itself after 300 ms only while the task is still running.
                if (doing) {
                    sendEmptyMessageDelayed(MSG_WHAT_TIMER, 300);
                }
            } else {
                executeAble.onComplete(manualCancel);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cancel) {
            cancel();
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Called when the dialog is cancelled, for example by the back key since it is cancelable,
        // but not by a touch outside it.
        cancel();
    }
}
