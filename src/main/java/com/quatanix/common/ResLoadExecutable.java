/*
 * Downloads a list of files as a progress dialog task, writing each URL to the save path at the
 * same index. run works through the pairs in order, downloads each to a ".tmp" file that is
 * renamed only after success, and stops at the first failure with a message in err. refresh polls
 * the shared HttpUrlClient for its percent and writes any pending title into the view saved by
 * refreshTitle, so refreshTitle has to come first. stop asks the client to stop, and onComplete
 * shows err unless canceled, then calls the overridable hook.
 */
package com.quatanix.common;

import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.widget.LibApp;
import com.widget.http.HttpUrlClient;
import com.widget.support.AlertDlgProgress;
import com.widget.util.FileIO;

import java.io.File;

public class ResLoadExecutable implements AlertDlgProgress.ExecuteAble {
    String[] urls;
    String[] savepaths;
    boolean titleLocked;
    HttpUrlClient httpUrlClient;
    String err;
    TextView viewTitle;
    String title;

    public ResLoadExecutable(String[] urls, String[] savepaths) {
        this.urls = urls;
        this.savepaths = savepaths;
        httpUrlClient = new HttpUrlClient();
    }

    @Override
    public void refresh(TextView txtProgress, ProgressBar progressBar) {
        int progress = httpUrlClient.getProgress();
        progressBar.setProgress(progress);
        txtProgress.setText(progress + "%");
        if (title != null) {
            viewTitle.setText(title);
            title = null;
        }
    }

    @Override
    public void refreshTitle(TextView txtTitle) {
        txtTitle.setText(title);
        viewTitle = txtTitle;
    }

    @Override
    public void stop() {
        httpUrlClient.requestStop();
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
        int index = 0;
        for (String url : urls) {
            // savepaths must be at least as long as urls; index is raised before use, so the
            // messages count from 1.
            String savepath = savepaths[index];
            index++;
            String downloadPath = savepath + ".tmp";
            if (!titleLocked) {
                title = "正在下载第 " + index + "个 资源";
            }
            if (!httpUrlClient.downloadUrl(url, downloadPath, false)) {
                new File(downloadPath).delete();
                err = "第 " + index + "个 资源文件下载失败..";
                break;
            }
            FileIO.renameFile(downloadPath, savepath);
        }
    }

    protected void onComplete(boolean canceled, boolean noError) {
    }

    public ResLoadExecutable setTitle(String title) {
        this.title = title;
        // With exactly one URL the given title is kept; otherwise run replaces it for each file.
        if (urls != null && urls.length == 1) {
            titleLocked = true;
        }
        return this;
    }
}
