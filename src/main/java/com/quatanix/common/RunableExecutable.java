/*
 * Runs a subclass's runImpl as a progress dialog task, shows progress estimated from elapsed time
 * against timeEsti, and toasts any error from onComplete before the overridable
 * onComplete(canceled, noError) hook.
 */
package com.quatanix.common;

import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.widget.LibApp;
import com.widget.support.AlertDlgProgress;

public abstract class RunableExecutable implements AlertDlgProgress.ExecuteAble {
    int timeEsti;// 预估时间 模拟
    long timeStart;
    private String title, err;

    @Override
    public void stop() {

    }

    public RunableExecutable(String title, int timeEsti) {
        this.title = title;
        this.timeEsti = timeEsti;
    }

    @Override
    public void refresh(TextView txtProgress, ProgressBar progressBar) {
        if (timeEsti > 0) {
            // timeEsti is read as milliseconds: with 5000 and 2500 ms elapsed the bar shows 50. It
            // stops at 98 until the task ends, and a timeEsti of 0 or less leaves the bar
            // unchanged.
            int progress = (int) ((System.currentTimeMillis() - timeStart) * 100 / timeEsti);
            if (progress > 98) {
                progress = 98;
            }
            progressBar.setProgress(progress);
            txtProgress.setText(progress + "%");
        }
    }

    @Override
    public void refreshTitle(TextView txtTitle) {
        txtTitle.setText(title);
    }

    @Override
    public void onComplete(boolean canceled) {
        if (!canceled) {
            if (err != null) {
                Toast.makeText(LibApp.APP_CONTEXT, err, Toast.LENGTH_LONG).show();
            }
        }
        onComplete(canceled, err == null);
    }

    @Override
    public void run() {
        timeStart = System.currentTimeMillis();
        // A false result with no message from setErr gets a generic one, so noError is false.
        if (!runImpl()) {
            if (err == null) {
                err = "出错了！";
            }
        }
    }

    protected void onComplete(boolean canceled, boolean noError) {
    }

    public abstract boolean runImpl();

    public void setErr(String err) {
        this.err = err;
    }
}
