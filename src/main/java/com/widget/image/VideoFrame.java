/*
 * Video frame at a given time, keyed by the file's hash key plus the time in milliseconds, with no
 * URL or placeholder.
 */
package com.widget.image;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.widget.util.Helper;

import java.io.File;

public class VideoFrame implements Loadable, Getable {
    File videoFile;
    long timeMs;
    MediaMetadataRetriever retriever;
    public VideoFrame(File videoFile, long timeMs, MediaMetadataRetriever retriever) {
        super();
        this.videoFile = videoFile;
        this.timeMs = timeMs;
        this.retriever = retriever;
    }

    @Override
    public String getLogoKey() {
        return Helper.getFileHashKey(videoFile) + timeMs;
    }

    @Override
    public Bitmap getBitmap() {
        // The retriever takes microseconds, so the time is multiplied by 1000; the caller supplies
        // the retriever, and it is not released here.
        return retriever.getFrameAtTime(timeMs * 1000);
    }

    @Override
    public String getImgUri() {
        return null;
    }

    @Override
    public int getImgDefaultRes() {
        return 0;
    }

}
