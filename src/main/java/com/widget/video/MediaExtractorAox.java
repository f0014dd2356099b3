/*
 * Opens a media file with MediaExtractor. It records the index, format and lowercased MIME type of
 * the first track whose MIME contains "video" or, when isVideo is false, "audio". A missing track
 * leaves the format and MIME null and the index at 0, so a null format is the sign that no track
 * was found. Any failure while opening is logged and sets mediaExtractor to null.
 */
package com.widget.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.widget.Logger;

/**
 * 提取视频、音频；
 */
public class MediaExtractorAox {
    public MediaExtractor mediaExtractor;
    String mediaPath;
    public int trackVideo, trackAudio;
    public String mimeVideo, mimeAudio;
    public MediaFormat formatVideo, formatAudio;

    public MediaExtractorAox(String path, boolean isVideo) {
        try {
            mediaPath = path;
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(path);

            for (int i = 0, c = mediaExtractor.getTrackCount(); i < c; i++) {
                MediaFormat format = mediaExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME).toLowerCase();
                if (isVideo && mime.contains("video")) {
                    trackVideo = i;
                    formatVideo = format;
                    mimeVideo = mime;
                    break;
                } else if (!isVideo && mime.contains("audio")) {
                    trackAudio = i;
                    formatAudio = format;
                    mimeAudio = mime;
                    break;
                }
            }
        } catch (Exception e) {
            Logger.e(e);
            mediaExtractor = null;
        }
    }
}
