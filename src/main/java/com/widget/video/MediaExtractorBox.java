/*
 * Wraps one MediaExtractor for a file. init opens it and records the format and index of a video
 * track and an audio track, and the getters read size and duration from those formats. getTimeInfo
 * reads the first sample times to tell whether they rise in read order and come at an even rate,
 * then seeks back. Callers such as MediaEncoderGL.copyAudioIn select tracks on the public
 * extractor and read from it, and release frees it.
 */
package com.widget.video;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.widget.Logger;

import java.io.IOException;
import java.util.Arrays;

/**
 * 围绕Extractor 初始化架子 构造方法初始化
 * 1. 初始化、把音频，视频解析出来
 * 2. 视频帧率、时间戳
 */
public class MediaExtractorBox {
    public MediaFormat formatVideo, formatAudio;
    public int trackVideo = -1;
    public int trackAudio = -1;

    public MediaExtractor mediaExtractor;
    String filePath;

    public MediaExtractorBox(String file) {
        this.filePath = file;
    }

    /**
     * 提取媒体容器， 分析文件的视频轨、音轨，取得MediaFormat和轨道索引；
     */
    public boolean init() {
        // Every track is scanned with no break, so when a file has several video or audio tracks,
        // the last one of each kind wins. Returns false when setDataSource fails or when neither
        // kind exists.
        String mime;
        MediaFormat format;
        mediaExtractor = new MediaExtractor();
        try {
            mediaExtractor.setDataSource(this.filePath);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        //遍历所有轨道
        for (int i = 0, c = mediaExtractor.getTrackCount(); i < c; i++) {
            //根据位置取得一个可用轨道的格式信息。
            format = mediaExtractor.getTrackFormat(i);
            //并且取得格式中的数据类型 video/ audio
            mime = format.getString(MediaFormat.KEY_MIME).toLowerCase();

            if (mime.contains("video")) {
                formatVideo = format;
                trackVideo = i;
            } else if (mime.contains("audio")){
                formatAudio = format;
                trackAudio = i;
            }
        }
        return formatVideo != null || formatAudio != null;
    }

    public int getWidth() {
        // Needs formatVideo; call this only when isExistVideo is true.
        return formatVideo.getInteger(MediaFormat.KEY_WIDTH);
    }

    public int getHeight() {
        return formatVideo.getInteger(MediaFormat.KEY_HEIGHT);
    }

    public long getDuration() {
        return formatVideo.getLong(MediaFormat.KEY_DURATION);
    }

    public long getDurationAudio() {
        return formatAudio.getLong(MediaFormat.KEY_DURATION);
    }

    public void release() {
        if (mediaExtractor != null) {
            mediaExtractor.release();
        }
    }

    public boolean isExistVideo() {
        return formatVideo != null;
    }

    public boolean isExistAudio() {
        return formatAudio != null;
    }

    /**
     * Results of getTimeInfo. lineAsc tells whether times never decrease in read order, and
     * evenFrameRate whether the sorted gaps match. timeBase is the smallest time and interal the
     * first sorted gap, both in microseconds.
     */
    public static class TimeInfo {
        public boolean lineAsc = true;
        public boolean evenFrameRate = true;
        public int timeBase, interal;
    }

    /**
     * 获取视频时间戳
     */
    public TimeInfo getTimeInfo() {
        TimeInfo info = new TimeInfo();
        // Reads 12 sample times from the current position of the selected tracks, then seeks back
        // to the sync sample at or before the first time. Each time is cast to int, which holds
        // microseconds only up to about 35.8 minutes.
        int CHECK_MAX_FRAMES = 12;
        // Only the gaps among sorted times[1] to times[9] are compared with the first gap, so the
        // last two gaps are not checked.
        int gapsChecked = CHECK_MAX_FRAMES - 3;
        int times[] = new int[CHECK_MAX_FRAMES];
        for (int i = 0; i < CHECK_MAX_FRAMES; i++) {
            //读取前面若干帧的采样时间；
            times[i] = (int) mediaExtractor.getSampleTime();
            mediaExtractor.advance();
        }
        mediaExtractor.seekTo(times[0], MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        //判断单增顺序；
        for (int i = 0; i < CHECK_MAX_FRAMES - 1; i++) {
            if (times[i + 1] < times[i]) {
                info.lineAsc = false;
                break;
            }
        }

        //判断固定帧率；
        Arrays.sort(times);
        //取得相邻两帧间间隔时间 interval
        int interval = times[1] - times[0];
        for (int i = 1; i < gapsChecked; i++) {
            //如果有一组间隔时间与基准值不相等，则不是固定帧率
            if (times[i + 1] - times[i] != interval) {
                info.evenFrameRate = false;
                break;
            }
        }
        info.interal = interval;
        info.timeBase = times[0];

        return info;
    }

    public static MediaExtractor initExtractor(String extractPath) {
        // Returns null on any failure instead of throwing.
        try {
            MediaExtractor extractor = new MediaExtractor();
            extractor.setDataSource(extractPath);
            return extractor;
        } catch (Exception e) {
            Logger.e(e);
            return null;
        }
    }
}
