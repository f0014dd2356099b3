/*
 * Thumbnail frame of a video file, keyed by the file's hash key plus _thumb, with no URL or
 * placeholder.
 */
package com.widget.image;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.widget.util.Helper;

import java.io.File;

public class VideoThumb implements Loadable, Getable {

    String videoPath;
    public VideoThumb(String videoFile) {
        this.videoPath = videoFile;
    }

    @Override
    public String getLogoKey() {
        return Helper.getFileHashKey(new File(videoPath)) + "_thumb";
    }

    @Override
    public String getImgUri() {
        return null;
    }

    @Override
    public int getImgDefaultRes() {
        return 0;
    }

    @Override
    public Bitmap getBitmap() {
        return getFrame();
    }

    /**
     * A negative time lets the retriever return any frame it picks. A source that fails with a
     * runtime exception gives null, and the retriever is released in every case, with errors from
     * release ignored.
     */
    private Bitmap getFrame() {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath);
            return mmr.getFrameAtTime(-1);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                mmr.release();
            } catch (Exception e) {
            }
        }
    }

}
