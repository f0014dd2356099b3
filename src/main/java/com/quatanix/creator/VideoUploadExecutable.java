/*
 * Publishes a draft inside a progress dialog through four steps run in order by run(). The steps
 * are creating a release (skipped when the draft already has a release ID), uploading the video
 * file with resume and retry, uploading the cover, and finishing the release. stepIndex records
 * the current step, and refresh turns it into a percentage. Any failure sets existErr, which stops
 * the later steps. onComplete then shows an error toast, or calls the overridable two-argument
 * onComplete on success.
 */
package com.quatanix.creator;

import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanix.model.DataUp;
import com.quatanix.model.Draft;
import com.quatanix.rmi.VideoService;
import com.widget.LibApp;
import com.widget.Logger;
import com.widget.image.Gallery;
import com.widget.support.AlertDlgProgress;
import com.widget.util.Helper;

import java.io.File;
import java.io.FileInputStream;

public class VideoUploadExecutable implements AlertDlgProgress.ExecuteAble{
    Draft draftNow;
    VideoService videoService;
    /**
     * -1 before running; then 0 for create, 1 for the video upload, 2 for the cover and 3 for
     * finish.
     */
    int stepIndex = -1;
    String errDes;
    boolean setStop, existErr;
    FileInputStream uploadInputStream;
    String uploadVideoPath, uploadImgPath;
    int flen;

    public VideoUploadExecutable(Draft draft){
        draftNow = draft;
    }

    @Override
    public void refresh(TextView percent, ProgressBar bar) {
        int progress = 0;
        if(stepIndex == 1 && flen > 0){
            // video upload step covers 5% to 95% of the progress
            try{
                // available() counts the bytes the current stream still holds, so bytes skipped on
                // resume count as sent. For example, with flen 1000 and 250 bytes left: 750 * 90 /
                // 1000 + 5 = 72%. Using a long keeps the multiplication from overflowing.
                progress = (int)((flen - uploadInputStream.available())*90L / flen + 5);
            }catch(Exception e){
                e.printStackTrace();
            }
        }else if(stepIndex == 0)
            progress = 3;
        else if(stepIndex == 2)
            progress = 97;
        else
            progress = 99;

        try {
            percent.setText(progress + "%");
            bar.setProgress(progress);
        }catch(Exception e){e.printStackTrace();}
    }

    @Override
    public void refreshTitle(TextView textTitle) {
        textTitle.setText("正在上传作品...");
    }

    @Override
    public void stop() {
        if(videoService != null)
            videoService.requestStop();
        setStop = true;
    }

    @Override
    public final void onComplete(boolean isStop) {
        // A stopped upload ends silently, with no toast and no success callback.
        if(isStop)
            return;
        if(existErr){
            String errDes = videoService != null ? videoService.getErrDes() : null;
            if(errDes == null)
                errDes = "发布出错,请重试...";
            Toast.makeText(LibApp.APP_CONTEXT, errDes, Toast.LENGTH_LONG).show();
        }else
            onComplete(isStop, !existErr);
    }

    /**
     * Subclasses override this to react to a successful publish; it is only reached with isSucc
     * true.
     */
    protected void onComplete(boolean isStop, boolean isSucc){
    }

    @Override
    public void run() {
        try {
            create();
            if(uploadInputStream != null)
                Helper.closeInputStream(uploadInputStream);
        } catch (Exception e) {
            e.printStackTrace();
            existErr = true;
        }
    }

    private void create() throws Exception {
        stepIndex = 0;
        boolean isNew = false;
        int releaseId = draftNow.releaseID;
        // A draft that already has a release ID continues that release, and upload() then asks the
        // server how much has already been received.
        if(releaseId <= 0){
            videoService = new VideoService();
            releaseId = videoService.create(draftNow);
            isNew = true;
        }
        if(releaseId <= 0){
            existErr = true;
            return;
        }
        // Storing the ID on the draft lets a later attempt resume instead of creating a new
        // release.
        draftNow.releaseID = releaseId;
        upload(releaseId, isNew);
        if(!existErr)
            uploadCover(releaseId);
        if(!existErr)
            finish(releaseId);
    }

    private void upload(int releaseId, boolean isNew) throws Exception {
        stepIndex++;
        File file = new File(draftNow.getVideoFinal());
        flen = (int)file.length();

        // resume a previous upload from the position known to the server
        int startIndex = 0;
        if(!isNew){
            videoService = new VideoService();
            DataUp dataUp = videoService.queryPosition(releaseId);
            if(dataUp != null)
                startIndex = dataUp.startindex;
        }

        int errCount = 0;
        // Each pass opens a fresh stream skipped to startIndex and sends the rest of the file. A
        // failure asks the server for its position, and a success resets the error count. The loop
        // ends on stop, on completion, or after six failures in a row, when errCount reaches 6.
        while (!setStop && errCount <= 5) {
            videoService = new VideoService();
            FileInputStream fis = new FileInputStream(file);
            if(startIndex > 0)
                fis.skip(startIndex);
            // The new stream is published before the old one is closed, so refresh() always reads
            // the stream being uploaded.
            FileInputStream oldUploadStream = uploadInputStream;
            uploadInputStream = fis;
            DataUp dataUp = videoService.queryUpload(releaseId, startIndex, fis);
            Helper.closeInputStream(oldUploadStream);
            if(dataUp == null) {
                errCount++;
                videoService = new VideoService();
                dataUp = videoService.queryPosition(releaseId);
                if(dataUp != null)
                    startIndex = dataUp.startindex;
            }else {
                errCount = 0;
                startIndex = dataUp.startindex;
            }
            // The video is complete once the server's position equals the file length; the path it
            // returns is later sent with finish.
            if (startIndex == flen) {
                uploadVideoPath = dataUp.path;
                break;
            }
        }
        // Leaving the loop through stop or retries before the whole file is sent counts as an
        // error.
        if(startIndex < flen)
            existErr = true;
    }

    private void uploadCover(int releaseId){
        stepIndex++;
        String savePath = Gallery.get().getSavePath(draftNow);
        File file = new File(savePath);
        // The cover is uploaded only if the file exists and is larger than 1024 bytes. Otherwise
        // the release is finished with a null image path.
        if(file.exists() && file.length() > 1024) {
            videoService = new VideoService();
            DataUp dataUp = videoService.createUpImg(releaseId,savePath);
            if(dataUp != null && dataUp.path != null)
                uploadImgPath = dataUp.path;
            else
                existErr = true;
        }else
            Logger.w("why has no cover....."+savePath);
    }

    private void finish(int releaseId){
        stepIndex++;
        videoService = new VideoService();
        // The release is finalized with the video and cover paths, and a false result marks the
        // whole publish as failed.
        if(!videoService.createFinish(releaseId, uploadImgPath, uploadVideoPath))
            existErr = true;
    }
}
