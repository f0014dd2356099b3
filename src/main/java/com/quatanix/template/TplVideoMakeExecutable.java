/*
 * Renders the final template video as an AlertDlgProgress task. run starts an EGLRenderer that
 * writes to a timestamped mp4 in the template directory, then blocks until the renderer's
 * completion callback fires. The dialog calls refresh to show the percentage, and stop closes the
 * renderer. onComplete decides whether the output is usable and passes that result to a
 * two-argument hook meant for subclasses.
 */
package com.quatanix.template;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.widget.support.AlertDlgProgress;
import com.widget.video.OnCompleteListener;
import com.widget.video.tpl.EGLRenderer;
import com.widget.video.tpl.TplReader;

import java.io.File;

public class TplVideoMakeExecutable implements AlertDlgProgress.ExecuteAble {
    TplReader reader;
    EGLRenderer eglRenderer;
    String tmpOutput;

    /**
     * Monitor shared by the wait in run and the notify in the completion callback, and it guards
     * renderDone.
     */
    Object lock = new Object[0];
    boolean renderDone;

    public TplVideoMakeExecutable(TplReader tplReader) {
        this.reader = tplReader;
        // A millisecond timestamp keeps successive outputs in the same directory apart.
        tmpOutput = tplReader.getTplDir() + System.currentTimeMillis() + "finalMuxer.mp4";
        eglRenderer = new EGLRenderer(reader,tmpOutput);
    }

    @Override
    public void refresh(TextView txtMsg, ProgressBar progressBar) {
        txtMsg.setText(eglRenderer.getProgress() + "%");
    }

    @Override
    public void refreshTitle(TextView textView) {
        textView.setText("视频合成中...");
    }

    @Override
    public void stop() {
        eglRenderer.close();
    }

    /**
     * output is ready only when not cancelled and the output file exists
     */
    @Override
    public final void onComplete(boolean userCancel) {
        boolean outputReady = true;
        if (userCancel) {
            outputReady = false;

        } else {
            if (!new File(tmpOutput).exists()) {
                outputReady = false;
            }
        }
        // For example, a run that was not cancelled but left no mp4 on disk ends as
        // onComplete(false, false).
        onComplete(userCancel,outputReady);
    }

    @Override
    public void run() {
        eglRenderer.setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete() {
                eglRenderer.close();

                synchronized (lock) {
                    // Because the flag is set under the lock, a completion that fires before run
                    // starts waiting is not lost, and the while loop checks the flag again after
                    // every wake-up.
                    renderDone = true;
                    lock.notify();
                }
            }
        });

        eglRenderer.start();
        synchronized (lock) {
            try {
                while (!renderDone) {
                    lock.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getOutputPath() {
        return tmpOutput;
    }

    protected void onComplete(boolean userCancel, boolean outputReady) {
        // subClass override ..
    }
}
