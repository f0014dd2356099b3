/*
 * Wraps one video export so a progress dialog can run it. The constructor picks a timestamped
 * output file in the draft's project directory and creates the encoder for the draft's editor
 * scheme. run starts the encoder and blocks on a monitor until the encoder's completion listener
 * signals it. onComplete then checks that the output file exists, records it as the draft's video
 * path, and hands the result to an overridable hook.
 */
package com.quatanix.create;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.quatanix.model.Draft;
import com.widget.support.AlertDlgProgress;
import com.widget.video.OnCompleteListener;
import com.widget.video.opengl.filter.VideoDecodeEncodeFilter;

import java.io.File;

/**
 * 为合成视频准备，并提供便携的回调函数。
 * 主要添加了视频输出路径
 */
public class VideoMakeExecutable implements AlertDlgProgress.ExecuteAble {

    String tmpOutput;
    Draft draftNow;
    VideoDecodeEncodeFilter videoFilter;
    /**
     * A private object used only as the monitor between run and the completion listener.
     */
    Object lock = new Object[]{};
    int lastProgress;

    public VideoMakeExecutable(Draft draftNow) {
        this.draftNow = draftNow;
        this.tmpOutput =draftNow.gotProjectDir()+"/"+System.currentTimeMillis()+"finalMuxer.mp4";
        this.videoFilter = new VideoDecodeEncodeFilter(draftNow.getEditorScheme(), tmpOutput);
    }

    @Override
    public void refresh(TextView textView, ProgressBar progressBar) {
        int progress = videoFilter.getProgress();
        // Progress is only shown when it rises, so readings of 40 then 35 leave the display at 40.
        if(progress > lastProgress){
            textView.setText( progress + "%");
            progressBar.setProgress(progress);
            lastProgress = progress;
        }
    }

    @Override
    public void refreshTitle(TextView txtTitle) {
        txtTitle.setText("视频处理中...");
    }

    @Override
    public void stop() {
        videoFilter.release();
    }

    @Override
    public final void onComplete(boolean canceled) {
        boolean success;
        if(canceled){
            success=false;
        }else if(!new File(tmpOutput).exists()){
            success=false;
        }else{
            success=true;
            draftNow.videoPath=tmpOutput;
        }
        onComplete(canceled,success);
    }

    protected void onComplete(boolean canceled, boolean success){

    }

    @Override
    public void run() {
        // An array, so the anonymous listener can change the flag.
        final boolean[] done = {false};
        videoFilter.setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete() {
                synchronized (lock){
                    done[0] = true;
                    lock.notify();
                }
            }
        });
        videoFilter.start();
        //等待合成完成
        synchronized (lock){
            try {
                // Because the flag is set under the same lock, a completion that arrives before
                // waiting starts is not missed, and the loop also guards against early wake-ups.
                while (!done[0]) {
                    lock.wait();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
