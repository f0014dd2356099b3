/*
 * Copies every audio sample from a MediaExtractor into one MediaMuxer track on a background
 * thread, shifting each timestamp by a fixed offset, then posts a completion message. setCallback
 * must be called before copyAudio, because the worker thread sends msg to the stored handler even
 * when the extractor is null.
 */
package com.widget.video.deprecated;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.os.Handler;

import com.widget.video.editor.EditorScheme;

import java.nio.ByteBuffer;

public class AudioX {
    Handler handler;
    int msg;

    public AudioX(EditorScheme scheme) {

    }

    public void setCallback(Handler handler, int msg) {
        this.msg = msg;
        this.handler = handler;
    }

    /**
     * Returns at once and the copy runs on a new thread, so the caller should leave the extractor
     * and muxer alone until msg arrives.
     */
    public void copyAudio(final int mediaIndex, final MediaExtractor extractorSrc, final long timeline, final MediaMuxer muxer, final int dstAudioTrack) {

        new Thread() {
            @Override
            public void run() {
                if (extractorSrc != null)
                    copyAudio_(mediaIndex, extractorSrc, muxer, dstAudioTrack, timeline);
                handler.sendEmptyMessage(msg);
            }
        }.start();

    }

    // 将extractor中的全部样本按timeDur偏移后写入muxer的目标音轨
    private void copyAudio_(int mediaIndex, MediaExtractor extractor, MediaMuxer muxer, int dstAudioTrack, long timeDur) {
        long timeOff = timeDur;
        int size = 20 * 1024;

        ByteBuffer buffer = ByteBuffer.allocateDirect(size);

        int sampleSize;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.offset = 0;

        // readSampleData returns a negative size once no samples remain, which ends the loop.
        while ((sampleSize = extractor.readSampleData(buffer, 0)) >= 0) {
            info.size = sampleSize;
            //只有读到有效帧之后才能getSampleTime
            info.presentationTimeUs = timeOff + extractor.getSampleTime();//总帧时长中加上每一帧即可
            muxer.writeSampleData(dstAudioTrack, buffer, info);

            extractor.advance();
        }
    }
}
