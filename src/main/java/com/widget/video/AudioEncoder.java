/*
 * Takes 16-bit PCM chunks through offerEncoder, feeds them to an AAC-LC encoder at 128 kbps and
 * drains the encoded frames into an MP4 muxer. The muxer track is added when the encoder reports
 * its output format, and only if setOutputPath has already run by then. Call offerEncoder
 * repeatedly, then tryClose once. Presentation times come from the running byte count, not from
 * wall time. If codec setup fails, codec stays null: offerEncoder and tryClose then return at once
 * and getInputBufSize returns 0.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.widget.Logger;

import java.nio.ByteBuffer;

/**
 * Encodes 16-bit PCM into AAC in an MP4 file. Time stamps follow the bytes offered.
 */
public class AudioEncoder {
    private final static String AUDIO_MIME = "audio/mp4a-latm";
    private final int sampleRate, channelCount;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int muxTrack = -1;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    private volatile long bytesOffered;

    public AudioEncoder(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
        try {
            MediaFormat format = MediaFormat.createAudioFormat(AUDIO_MIME, sampleRate, channelCount);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 128000);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            codec = MediaCodec.createEncoderByType(AUDIO_MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            Logger.e(e);
            codec = null;
        }
    }

    public void setOutputPath(String path) {
        try {
            muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /** Largest PCM chunk one offerEncoder call takes. */
    public int getInputBufSize() {
        // len passed to offerEncoder must not exceed this, because the whole chunk is copied into
        // a single input buffer.
        return codec == null ? 0 : codec.getInputBuffers()[0].capacity();
    }

    /** Duration of the PCM offered so far, in ms. */
    public int getDuration() {
        // Four bytes per frame for stereo at 44100 Hz is 176400 bytes per second, so 88200 bytes
        // offered gives 500 ms.
        return (int) (bytesOffered * 1000L / (sampleRate * channelCount * 2L));
    }

    public void offerEncoder(byte[] pcm, int len) {
        if (codec == null) return;
        // Waits for a free input buffer and drains output between tries, so the encoder can free
        // input space.
        int index;
        while ((index = codec.dequeueInputBuffer(10000)) < 0) drain(false);
        ByteBuffer in = codec.getInputBuffer(index);
        in.clear();
        in.put(pcm, 0, len);
        // Stamped from the bytes offered before this chunk. At 44100 Hz stereo, the chunk after
        // 176400 bytes gets 1000000 us.
        long ptsUs = bytesOffered * 1000000L / (sampleRate * channelCount * 2L);
        codec.queueInputBuffer(index, 0, len, ptsUs, 0);
        bytesOffered += len;
        drain(false);
    }

    /** Ends the stream, writes what is left and closes the file. */
    public void tryClose() {
        if (codec == null) return;
        // End of stream goes in an empty input buffer stamped just past the last sample;
        // drain(true) then blocks until the encoder's EOS buffer comes out.
        int index;
        while ((index = codec.dequeueInputBuffer(10000)) < 0) drain(false);
        codec.queueInputBuffer(index, 0, 0, bytesOffered * 1000000L / (sampleRate * channelCount * 2L),
                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        drain(true);
        codec.stop();
        codec.release();
        codec = null;
        if (muxer != null) {
            try {
                // The muxer is started only together with addTrack, so stop is called only when a
                // track exists; otherwise the muxer is just released.
                if (muxTrack >= 0) muxer.stop();
            } catch (Exception e) {
                Logger.e(e);
            }
            muxer.release();
            muxer = null;
        }
    }

    private void drain(boolean toEnd) {
        while (true) {
            // Does not wait while encoding, so offerEncoder returns promptly. At the end it waits
            // 10 ms per try and keeps looping, because the encoder may still hold frames.
            int index = codec.dequeueOutputBuffer(info, toEnd ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (toEnd) continue;
                return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // muxTrack < 0 makes addTrack and start run at most once.
                if (muxer != null && muxTrack < 0) {
                    muxTrack = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                }
            } else if (index >= 0) {
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                // Codec-config buffers, empty buffers and anything that arrives before a track
                // exists are released without being written.
                if (!config && info.size > 0 && muxTrack >= 0) {
                    ByteBuffer out = codec.getOutputBuffer(index);
                    out.position(info.offset);
                    out.limit(info.offset + info.size);
                    muxer.writeSampleData(muxTrack, out, info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }
}
