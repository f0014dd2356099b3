package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.widget.Logger;

import java.nio.ByteBuffer;

/**
 * Decodes the first audio track of a file to 16-bit PCM, one chunk per getDecodeAudio call, inside
 * an optional scope [begin, end] given in ms.
 */
public class AudioDecoder {
    private MediaExtractor extractor;
    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private boolean inputEnd, outputEnd;
    private long beginUs, endUs, timePositionUs;
    private byte[] chunk = new byte[0];

    public boolean initMedia(String path) {
        return initMedia(path, 0);
    }

    /** beginMs: decoding starts at the sync sample at or before this time. */
    public boolean initMedia(String path, int beginMs) {
        close();
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(path);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.toLowerCase().startsWith("audio/")) {
                    extractor.selectTrack(i);
                    codec = MediaCodec.createDecoderByType(mime);
                    codec.configure(format, null, null, 0);
                    codec.start();
                    beginUs = beginMs * 1000L;
                    if (beginUs > 0) extractor.seekTo(beginUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        close();
        return false;
    }

    /** Both in ms; end <= 0 means to the end of the track. Decoding restarts at begin. */
    public void setScope(int begin, int end) {
        beginUs = begin * 1000L;
        endUs = end > 0 ? end * 1000L : 0;
        resestDecodeAudio();
    }

    /** Rewinds to the scope begin, so the next chunk is the first one again. */
    public void resestDecodeAudio() {
        if (codec == null) return;
        extractor.seekTo(beginUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
        inputEnd = false;
        outputEnd = false;
    }

    /** Presentation time of the chunk last returned. */
    public long getTimePositionUs() {
        return timePositionUs;
    }

    /** Next PCM chunk (the array is reused while the size stays), or null past the end. */
    public byte[] getDecodeAudio() {
        if (codec == null) return null;
        while (!outputEnd) {
            feedInput();
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index < 0) continue;
            boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (eos) outputEnd = true;
            if (info.size <= 0 || (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codec.releaseOutputBuffer(index, false);
                continue;
            }
            if (endUs > 0 && info.presentationTimeUs > endUs) {
                codec.releaseOutputBuffer(index, false);
                outputEnd = true;
                break;
            }
            ByteBuffer out = codec.getOutputBuffer(index);
            if (chunk.length != info.size) chunk = new byte[info.size];
            out.position(info.offset);
            out.get(chunk, 0, info.size);
            codec.releaseOutputBuffer(index, false);
            timePositionUs = info.presentationTimeUs;
            return chunk;
        }
        return null;
    }

    private void feedInput() {
        while (!inputEnd) {
            int index = codec.dequeueInputBuffer(0);
            if (index < 0) return;
            ByteBuffer in = codec.getInputBuffer(index);
            int size = extractor.readSampleData(in, 0);
            long time = extractor.getSampleTime();
            if (size < 0 || (endUs > 0 && time > endUs)) {
                codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEnd = true;
            } else {
                codec.queueInputBuffer(index, 0, size, time, 0);
                extractor.advance();
            }
        }
    }

    public void close() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (Exception e) {
                Logger.e(e);
            }
            codec.release();
            codec = null;
        }
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        inputEnd = false;
        outputEnd = false;
        timePositionUs = 0;
    }
}
