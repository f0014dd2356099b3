/*
 * Decodes compressed audio samples into raw bytes with an Android MediaCodec. createAudioDecoder
 * picks an audio track from an extractor and starts a decoder for it. putAudioSample then queues
 * one sample, or end of stream, and getDecodeAudio pulls one decoded chunk. release frees the
 * codecs. The calls must come in that order, because the feed and pull methods use mCodecAudio
 * without a null check. The older indexed input and output buffer arrays are used, so the cached
 * output array is refreshed whenever the codec reports a change.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.widget.util.Helper;

import java.nio.ByteBuffer;

/**
 * 对传入的音频数据进行解码的类
 */

public class MediaDecoderOnly {
    private MediaCodec mCodecVideo;
    private MediaCodec mCodecAudio;
    byte[] sampleOutputBuf = new byte[0];

    /**
     * Scans tracks in order and configures a decoder for the first whose lower-cased MIME type
     * contains "audio", such as audio/mp4a-latm. If no track matches or any step throws, the error
     * is only printed and mCodecAudio keeps its previous value.
     */
    public void createAudioDecoder(MediaExtractor extractor) {
        try {
            int nCount = extractor.getTrackCount();
            for (int i = 0; i < nCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME).toLowerCase();
                if (mime.contains("audio")) {
                    mCodecAudio = MediaCodec.createDecoderByType(mime);
                    mCodecAudio.configure(format, null, null, 0);
                    mCodecAudio.start();
                    // Cached so that getDecodeAudio can index output buffers by the returned index
                    // instead of fetching the array on every call.
                    codesOuputAudioBuffers = mCodecAudio.getOutputBuffers();
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A timeout of -1 blocks until an input buffer is free. The buffer receives every remaining
     * byte of inputAudioBuffer, whatever sampleSize says. A negative sampleSize queues an empty
     * buffer flagged end-of-stream with pts 0.
     */
    public void putAudioSample(ByteBuffer inputAudioBuffer, int sampleSize, long pts) {
        int res = mCodecAudio.dequeueInputBuffer(-1);
        if (res >= 0) {
            ByteBuffer buffer = mCodecAudio.getInputBuffers()[res];
            buffer.put(inputAudioBuffer);
            if (sampleSize < 0) {
                mCodecAudio.queueInputBuffer(res, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } else {
                mCodecAudio.queueInputBuffer(res, 0, sampleSize, pts, 0);
            }
        }
    }


    ByteBuffer[] codesOuputAudioBuffers;
    /**
     * Shared across calls; after each dequeue its size field gives the length of the decoded
     * chunk.
     */
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Returns one decoded chunk, or null for an unhandled negative result. On timeout it sleeps 10
     * ms and returns null, so the caller can feed more input; after a buffer or format change it
     * retries at once. The returned array is
     * reused by the next call, so callers must copy it first.
     */
    public byte[] getDecodeAudio() {
        byte[] dstBuf = null;
        // The timeout is in microseconds, so this waits at most 3 ms.
        int res = mCodecAudio.dequeueOutputBuffer(bufferInfo, 3000);
        if (res >= 0) {
            ByteBuffer buf = codesOuputAudioBuffers[res];
            byte[] sampleOutputBuf = this.sampleOutputBuf;
            // A new array is allocated only when the chunk size changes. For example, successive
            // 4096-byte chunks all land in one array.
            if (sampleOutputBuf.length != bufferInfo.size) {
                sampleOutputBuf = new byte[bufferInfo.size];
                this.sampleOutputBuf = sampleOutputBuf;
            }
            buf.get(sampleOutputBuf);
            // Resets the codec-owned buffer's position and limit before it is handed back.
            buf.clear();
            mCodecAudio.releaseOutputBuffer(res, false);
            dstBuf = sampleOutputBuf;
        } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Helper.threadSleep(10);
        } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            codesOuputAudioBuffers = mCodecAudio.getOutputBuffers();
            dstBuf = getDecodeAudio();
        } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            dstBuf = getDecodeAudio();
        }
        return dstBuf;
    }

    /**
     * The null checks let this run before any codec exists or a second time; clearing the fields
     * drops the released codecs.
     */
    public void release() {
        if (mCodecVideo != null) {
            mCodecVideo.release();
        }
        if (mCodecAudio != null) {
            mCodecAudio.release();
        }
        mCodecVideo = null;
        mCodecAudio = null;
    }


}
