/*
 * Downloads the video of each Fodder in list order for an AlertDlgProgress dialog, skipping any
 * whose local video path already exists. run stores a title naming the current item, and on the
 * first failed download it stores an error and stops the loop. refresh copies the client's
 * progress and any pending title into the dialog, and onComplete shows the error as a toast and
 * passes success on to the hook.
 */
package com.quatanix.creator;

import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.model.Fodder;
import com.widget.LibApp;
import com.widget.http.HttpUrlClient;
import com.widget.support.AlertDlgProgress;

import java.io.File;
import java.util.List;

public class FodderVideoLoadExecutable implements AlertDlgProgress.ExecuteAble {

    List<Fodder> fodders;
    HttpUrlClient httpUrlClient;
    String title,err;
    TextView viewTitle;

    public FodderVideoLoadExecutable(List<Fodder> fodders){
        this.fodders=fodders;
        this.httpUrlClient=new HttpUrlClient();
    }

    @Override
    public void refresh(TextView txtView, ProgressBar bar) {
        int process=httpUrlClient.getProgress();
        bar.setProgress(process);
        txtView.setText(process+"%");
        // viewTitle is set only by refreshTitle, so refreshTitle must run before run sets a title;
        // clearing title means each title is written once.
        if (title!=null){
            viewTitle.setText(title);
            title=null;
        }
    }

    @Override
    public void refreshTitle(TextView titleView) {
        titleView.setText(title);
        viewTitle=titleView;
    }

    @Override
    public void stop() {
        httpUrlClient.requestStop();
    }

    @Override
    public void onComplete(boolean canceled) {
        if(err!=null){
            Toast.makeText(LibApp.APP_CONTEXT,err,Toast.LENGTH_LONG).show();
        }
        onComplete(canceled,err==null);
    }

    /**
     * Empty hook for subclasses; loadComplete is false exactly when err was set by a failed
     * download.
     */
    protected void onComplete(boolean canceled, boolean loadComplete){

    }

    @Override
    public void run() {
        int index=0;
        boolean downloaded;
        for (Fodder fodder:fodders){
            // The index is 1-based and also counts skipped items, so if the first two files exist
            // the third still reports as 3.
            index++;
            String path=fodder.getVideoPath();
            if (new File(path).exists()){
                continue;
            }
            title="正在下载第 "+index+"个 素材文件";
            downloaded=httpUrlClient.downloadUrl(fodder.video_url,path, false);
            if (!downloaded){
                err="第 "+index+"个 资源文件下载失败..";
                break;
            }
        }
    }


}
