/*
 * Builds the final audio of an edited clip set from an EditorScheme. The constructor picks one
 * source per fragment: the dubbed audio where that file exists, otherwise the video. start() then
 * runs three stages in order. volumeAdjust re-encodes fragments whose volume factor is far from 1.
 * union joins every fragment's audio track into one MP4, applying each clip's start and end.
 * mixAudios blends in background music when the scheme has any. Each stage writes to the cache
 * directory and replaces outputpath, so the returned path is from the last stage that assigned it.
 * Static helpers scale and mix raw PCM, encode raw audio to AAC, apply a voice-type effect and
 * splice replacement segments into a main track.
 */
package com.widget.video;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import com.widget.LibApp;
import com.widget.Logger;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 负责合成视频，音频
 */
public class AudioMan {

    /**
     * Source path per fragment, index-aligned with fAttrs; volumeAdjust swaps entries for
     * re-encoded files.
     */
    String[] videos;
    FAttr[] fAttrs;
    long[] durations;
    /**
     * Output of the latest stage; start() returns whatever this holds when it finishes or fails.
     */
    String outputpath;
    EditorScheme editorScheme;

    public AudioMan(EditorScheme scheme) {
        editorScheme = scheme;
        videos = scheme.gotVideos();
        // Dubbing paths are used only when dubbing is on. The loop indexes videos by the dubbing
        // index, so videos must be at least as long as the dubbings.
        if (scheme.inDubbing && scheme.audioDubbings != null) {
            String[] dubbings = scheme.gotAudioDubbings();
            int len = dubbings.length;
            for (int index = 0; index < len; index++) {
                if (dubbings[index] != videos[index]) {
                    boolean exist = new File(dubbings[index]).exists();
                    if (!exist) {
                        // A missing dubbing file falls back to the video path at the same index.
                        dubbings[index] = videos[index];
                    }
                }
            }
            // From here the dubbing array, with its fallbacks, is the source list for every later
            // stage.
            videos = dubbings;
        }
        fAttrs = scheme.gotFragAttrs();
        durations = new long[videos.length];
        // Initial value, returned unchanged only if no stage ever assigns outputpath.
        outputpath = videos[0];
    }

    /**
     * An exception in any stage is logged and swallowed. union assigns its path before writing, so
     * a later failure returns that partly written file's path.
     */
    public String start() {
        try {
            //首先调节音量
            volumeAdjust();
            union();
            EditorScheme.BgMusic bgMusic = editorScheme.bgMusic;
            if (bgMusic != null) {
                // scaleMain is the weight of the joined track; the music gets 1 minus that weight
                // in mixRawAudioBytes.
                mixAudios(outputpath, bgMusic.music, bgMusic.scaleMain, editorScheme.bgMusic);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
        return outputpath;
    }

    /**
     * 我的基础音量调节在源视频里，这里单独对不合适的音量在合成时候加以调节。
     */
    private void volumeAdjust() {
        // index walks fAttrs and videos in step, so fAttrs must be no longer than videos. A failed
        // re-encode keeps the unadjusted file.
        int index = 0;
        for (FAttr temp : fAttrs) {
            if (isRequirVoluemAdjust(temp.volumeFactor)) {
                String videoPath = videos[index];
                String pathOut = volumeAdjust(videoPath, temp.volumeFactor);
                if (pathOut != null) {
                    videos[index] = pathOut;
                } else {
                    Logger.e("volume adjust in final step err.");
                }
            }
            index++;
        }
    }

    /**
     * 如果音量小于1%，忽略调节。
     *
     * @param vol vol
     * @return bool
     */
    public static boolean isRequirVoluemAdjust(float vol) {
        // Examples: 0.005 gives false, 0.95 and 1.1 give false because they are within 10% of
        // unity, and 0.5 and 1.5 give true.
        if (vol < 0.01f) {
            return false;
        }
        //相差10%的忽略。
        float f = 1 - vol;
        if (Math.abs(f) <= 0.1f) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Joins the first audio track of each fragment into one MP4 track. presentationTimeUs carries
     * the running timeline offset from fragment to fragment. The muxer track is created from the
     * first fragment's format, so later fragments are assumed to share that format.
     */
    private void union() throws IOException {
        outputpath = generateOutputpath("union");
        MediaMuxer mediaMuxer = new MediaMuxer(outputpath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        long presentationTimeUs = 0;
        int dstIndex = 0;
        FAttr[] attrs = fAttrs;
        int index = 0;
        for (String videopath : this.videos) {
            MediaExtractor videoExtractor = new MediaExtractor();
            videoExtractor.setDataSource(videopath);
            int trackCount = videoExtractor.getTrackCount();
            // index is incremented here, so index == 1 below means the first fragment.
            FAttr fAttr = attrs[index++];
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = videoExtractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Non-audio tracks are skipped, and the break after selecting means only the first
                // audio track is used.
                if (!mime.toLowerCase().contains("audio")) {
                    continue;
                }
                videoExtractor.selectTrack(i);
                if (fAttr.clipStart > 0) {
                    videoExtractor.seekTo(fAttr.clipStart * 1000, MediaExtractor.SEEK_TO_NEXT_SYNC);
                    // clipStart is in ms and becomes µs. For example, offset 0 and clipStart 500
                    // give -500000, so a sample at 500000 µs maps to 0. If the current sample lies
                    // before the clip start, the clamp raises the offset so that sample maps to 0
                    // instead of a negative time.
                    presentationTimeUs -= fAttr.clipStart * 1000;
                    if (presentationTimeUs + videoExtractor.getSampleTime() < 0) {
                        presentationTimeUs = -videoExtractor.getSampleTime();
                    }
                }
                // The muxer must get its track and be started before any sample is written. This
                // is done once, on the first fragment, which therefore needs an audio track.
                if (index == 1) {
                    dstIndex = mediaMuxer.addTrack(format);
                    mediaMuxer.start();
                }
                break;

            }
            // clipEnd of 0 means read to the end. The last written timestamp plus 20000 µs becomes
            // the next fragment's base, and it is also stored on the fragment as its end on the
            // joined timeline.
            presentationTimeUs = union(videoExtractor, presentationTimeUs, fAttr.clipEnd * 1000, mediaMuxer, dstIndex, 0) + 20000;
            fAttr.muxAudioTimelineUs = presentationTimeUs;
            videoExtractor.release();
        }
        mediaMuxer.stop();
        mediaMuxer.release();
    }

    /**
     * Copies samples from the extractor's selected track into the muxer, shifting each timestamp
     * by presentationTimeUs. It stops at the end of the source or, when end > 0, at the first
     * sample later than end. It returns the last written timestamp.
     */
    private static long union(MediaExtractor videoExtractor, long presentationTimeUs, long end, MediaMuxer mediaMuxer, int dstIndex, int track) {
        boolean isSelect = false;
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(1024 * 20);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int sampleSize = 0;
        if (end > 0) {
            isSelect = true;
        }
        bufferInfo.offset = 0;
        while ((sampleSize = videoExtractor.readSampleData(byteBuffer, 0)) >= 0) {
            if (isSelect) {
                long currTime = videoExtractor.getSampleTime();
                if (currTime > end) {
                    break;
                }
            }
            bufferInfo.size = sampleSize;
            bufferInfo.presentationTimeUs = presentationTimeUs + videoExtractor.getSampleTime();
            mediaMuxer.writeSampleData(dstIndex, byteBuffer, bufferInfo);
            videoExtractor.advance();
        }
        // bufferInfo starts with timestamp 0, so when nothing was written the incoming offset is
        // returned unchanged.
        if (bufferInfo.presentationTimeUs > 0) {
            presentationTimeUs = bufferInfo.presentationTimeUs;
        }
        return presentationTimeUs;
    }

    /**
     * Decodes the current audio and the music to PCM, mixes them and re-encodes the result at the
     * first decoder's sample rate and channel count. The music PCM is mixed as is, so it must
     * share that layout. The first decoder drives the loop: it stops when that decoder returns
     * null. Returns false if either input fails to start; outputpath changes only on success.
     */
    public boolean mixAudios(String video, String bgm, float volVideo, EditorScheme.BgMusic bgMusic) {
        MediaDecoder decoder = new MediaDecoder();
        boolean sucss = decoder.initMedia(video);
        if (sucss) {
            sucss = decoder.startDecode(false, true);
        }
        AudioDecoder decoderMusic = new AudioDecoder();
        boolean sucssMusic = decoderMusic.initMedia(bgm);
        if (!sucss || !sucssMusic) {
            return false;
        }
        // A scope is set only when a begin or end is given; otherwise the whole music file is
        // used.
        if (bgMusic.begin > 0 || bgMusic.end > 0) {
            decoderMusic.setScope(bgMusic.begin, bgMusic.end);
        }
        MediaEncoder encoder = new MediaEncoder();
        MediaFormat mediaFormat = decoder.getAudioMediaFormat();
        encoder.setAudioCodec(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        String output = generateOutputpath("mix_music");
        encoder.setOutputPath(output);
        byte[] buffer1 = decoder.getDecodeAudio();
        byte[] buffer2 = decoderMusic.getDecodeAudio();
        int len1 = 0, len2 = 0;
        // reuse carries the previous mix array so mixRawAudioBytes allocates only for a longer
        // span. The encoder is given maxLen, so stale bytes past it are ignored.
        byte[] reuse = new byte[0];
        while (buffer1 != null) {
            int left = buffer1.length - len1;
            if (left == 0) {
                buffer1 = decoder.getDecodeAudio();
                len1 = 0;
                continue;
            }
            if (buffer2 == null) {
                // Music exhausted: it is reset and decoded again, so it loops under the whole main
                // track.
                decoderMusic.resestDecodeAudio();
                buffer2 = decoderMusic.getDecodeAudio();
                len2 = 0;
                continue;
            }
            left = buffer2.length - len2;
            if (left == 0) {
                buffer2 = decoderMusic.getDecodeAudio();
                len2 = 0;
                continue;
            }
            // Each pass mixes only the overlap of what remains in both buffers. For example, 4096
            // main bytes against 3000 music bytes mixes 3000, then fetches new music and mixes the
            // remaining 1096.
            int maxLen = Math.min(buffer1.length - len1, buffer2.length - len2);
            byte[] mixed = mixRawAudioBytes(buffer1, len1, buffer2, len2, maxLen, volVideo, reuse);
            reuse = mixed;
            len1 += maxLen;
            len2 += maxLen;
            encoder.offer(mixed, maxLen, false);
        }
        encoder.tryCloseAudio();
        waitEncoderOver(encoder);
        decoder.close();
        decoderMusic.close();
        outputpath = output;
        return true;
    }

    /**
     * Renders the voice-type effect to a time-stamped raw file, then encodes it to AAC in a second
     * file and returns that path. The encoded file name is fixed, so each call overwrites the last
     * result.
     */
    public static String voiceDrift(String video, int voiceType) {
        String out = generateOutputpath("drift" + System.currentTimeMillis());
        MediaVoiceDrift.start(video, voiceType, MediaVoiceDrift.OUTPUT_TYPE_SAVE, out);
        String outm4a = generateOutputpath("drift_encode");
        encodeRawAudio(out, outm4a);

        return outm4a;
    }

    /**
     * 对pcm做混音
     *
     * @param buffer1 buff1
     * @param offset1 start pos
     * @param buffer2 buff2
     * @param offset2 start pos
     * @param len     len
     * @param vol     [0,1]
     * @param reuse   可复用的输出数组
     * @return mixed pcm.
     */
    public static byte[] mixRawAudioBytes(byte[] buffer1, int offset1, byte[] buffer2, int offset2, int len, float vol, byte[] reuse) {
        // Both inputs are read as little-endian 16-bit samples, and the result is written from
        // index 0 of the output regardless of the offsets. Example: vol 0.8 with samples 1000 and
        // 500 gives 800 + 100 = 900. An odd len drops its last byte.
        byte[] res = reuse;
        short sample1, sample2, sample3;
        float diffvol = 1 - vol;
        if (res.length < len) {
            res = new byte[len];
        }
        int loop = len / 2;
        for (int index = 0; index < loop; index++) {
            sample1 = (short) ((buffer1[offset1 + index * 2] & 0xff) | (buffer1[offset1 + index * 2 + 1] & 0xff) << 8);
            sample2 = (short) ((buffer2[offset2 + index * 2] & 0xff) | (buffer2[offset2 + index * 2 + 1] & 0xff) << 8);
            sample3 = (short) (sample1 * vol + sample2 * diffvol);
            res[index * 2] = (byte) (sample3 & 0xff);
            res[index * 2 + 1] = (byte) ((sample3 & 0xff00) >> 8);
        }
        return res;
    }

    /**
     * Decodes the file's audio, scales every PCM chunk by volume and re-encodes it to a new
     * time-stamped file. Returns null only when decoding cannot start.
     */
    private String volumeAdjust(String pathIn, float volume) {
        MediaDecoder decoder = new MediaDecoder();
        boolean sucess = decoder.initMedia(pathIn);
        if (sucess) {
            sucess = decoder.startDecode(false, true);
        }
        if (!sucess) {
            return null;
        }
        MediaEncoder encoder = new MediaEncoder();
        MediaFormat format = decoder.getAudioMediaFormat();
        encoder.setAudioCodec(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        String pathOut = generateOutputpath("volAdj"+ System.currentTimeMillis());
        encoder.setOutputPath(pathOut);
        byte[] temp = decoder.getDecodeAudio();
        while (temp != null) {
            short[] shorts = adjustPcmVolume(temp, temp.length, volume);
            // 再将short[]写回byte[]
            int index = 0;
            // The scaled samples go back into the same chunk little-endian, so the encoder
            // receives the chunk's full original length.
            for (short s : shorts) {
                temp[2 * index] = (byte) s;
                temp[2 * index + 1] = (byte) ((s >> 8) & 0xFF);
                index++;
            }
            encoder.offer(temp, temp.length, false);
            temp = decoder.getDecodeAudio();
        }
        encoder.tryCloseAudio();
        waitEncoderOver(encoder);
        decoder.close();
        return pathOut;
    }

    /**
     * 等待编码器完成，最多等待1秒
     *
     * @param encoder encoder
     */
    private void waitEncoderOver(MediaEncoder encoder) {
        // The listener notifies on this object's monitor, and the caller waits on the same
        // monitor. It goes on either way, and an interrupt is ignored.
        encoder.setOnCompleteListener(new OnCompleteListener() {
            @Override
            public void onComplete() {
                synchronized (AudioMan.this) {
                    AudioMan.this.notify();
                }
            }
        });
        synchronized (this) {
            try {
                AudioMan.this.wait(1000);
            } catch (Exception e) {
            }

        }
    }

    // 调整PCM的音量
    public static short[] adjustPcmVolume(byte[] pcmData, final int length, float volume) {
        // 首先将byte[]转换为short[]
        int SHORT_MAX = Short.MAX_VALUE;
        int SHORT_MIN = Short.MIN_VALUE;
        // Gains above 1 are clamped to the 16-bit range; for example, 20000 * 2 = 40000 becomes
        // 32767. Gains up to 1 skip the check.
        boolean increase = volume > 1;
        // Two bytes per sample; an odd trailing byte is not converted.
        int num = length / 2;
        short[] shortData = new short[num];
        // 将每两个byte转换为short
        if (increase) {
            for (int i = 0; i < num; i++) {
                shortData[i] = (short) ((pcmData[i * 2] & 0xff) | (pcmData[i * 2 + 1] & 0xff) << 8);
                double temp = shortData[i] * (double) volume;
                if (temp > SHORT_MAX) {
                    temp = SHORT_MAX;
                } else if (temp < SHORT_MIN) {
                    temp = SHORT_MIN;
                }
                shortData[i] = (short) temp;
            }
        } else {
            for (int i = 0; i < num; i++) {
                shortData[i] = (short) ((pcmData[i * 2] & 0xff) | (pcmData[i * 2 + 1] & 0xff) << 8);
                shortData[i] = (short) (shortData[i] * (double) volume);
            }
        }

        return shortData;
    }

    // 调整PCM的音量，结果直接写回pcmData
    public static byte[] adjustPcmVolume2(byte[] pcmData, final int length, float volume) {
        int SHORT_MAX = Short.MAX_VALUE;
        int SHORT_MIN = Short.MIN_VALUE;
        boolean increase = volume > 1;

        short shortData;
        // 将每两个byte转换为short
        if (increase) {
            for (int i = 0; i < length / 2; i++) {
                short temp = (short) ((pcmData[i * 2] & 0xff) | (pcmData[i * 2 + 1] & 0xff) << 8);
                double t = temp * (double) volume;
                if (t > SHORT_MAX) {
                    t = SHORT_MAX;
                } else if (t < SHORT_MIN) {
                    t = SHORT_MIN;
                }
                shortData = (short) t;
                pcmData[2 * i] = (byte) (shortData & 0xff);
                pcmData[2 * i + 1] = (byte) ((shortData & 0xff00) >> 8);
            }
        } else {
            for (int i = 0; i < length / 2; i++) {
                short temp = (short) ((pcmData[i * 2] & 0xff) | (pcmData[i * 2 + 1] & 0xff) << 8);
                shortData = (short) (temp * (double) volume);
                pcmData[2 * i] = (byte) (shortData & 0xff);
                pcmData[2 * i + 1] = (byte) ((shortData & 0xff00) >> 8);
            }
        }

        return pcmData;
    }

    /**
     * 编码原始音频为aac
     *
     * @param raw 原始音频路径
     * @param out 输出路径
     */
    public static void encodeRawAudio(String raw, String out) {
        // Feeds every sample of the audio track found by MediaExtractorBox into an AAC encoder.
        // Each sample is split into pieces no larger than the encoder's input buffer; for example,
        // a 10000-byte sample with a 4096-byte buffer goes in as 4096, 4096 and 1808.
        MediaExtractorBox mediaExtractorBox = new MediaExtractorBox(raw);
        boolean sucess = mediaExtractorBox.init();
        if (!sucess) {
            Logger.e("MediaExtractorBox init err." + out);
            return;
        }
        ByteBuffer data = ByteBuffer.allocateDirect(1024 * 100);
        MediaExtractor extractor = mediaExtractorBox.mediaExtractor;
        extractor.selectTrack(mediaExtractorBox.trackAudio);
        MediaFormat mediaFormat = mediaExtractorBox.formatAudio;
        AudioEncoder encoder = new AudioEncoder(mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        encoder.setOutputPath(out);
        int size;
        int left;
        int offset;
        int len;
        byte[] buffer = new byte[encoder.getInputBufSize()];
        while (true) {
            size = extractor.readSampleData(data, 0);
            if (size < 0) {
                break;
            }
            left = size;
            offset = 0;
            while (left > 0) {
                len = left > buffer.length ? buffer.length : left;
                System.arraycopy(data.array(), offset, buffer, 0, len);
                encoder.offerEncoder(buffer, len);
                offset += len;
                left -= len;
            }
            // Resets the buffer position before the next readSampleData.
            data.clear();
            extractor.advance();
        }
        encoder.tryClose();
        mediaExtractorBox.release();
    }

    /**
     * Rebuilds main's audio with segments replacing parts of it. For each segment in order, main
     * audio from the current end up to the segment's start is copied with its own timestamps, then
     * the segment is appended at that time. Finally the rest of main after the last segment is
     * copied. starts needs one entry per segment. A start at or before the current end skips the
     * gap, so the segment follows directly. Returns false if main or any segment fails to open.
     */
    public static boolean segReplace(String main, String outputpath, String[] segs, long[] starts) throws IOException {
        MediaExtractorBox mVideoE = new MediaExtractorBox(main);
        boolean sc1 = mVideoE.init();
        if (!sc1) {
            return false;
        }

        MediaMuxer mediaMuxer = new MediaMuxer(outputpath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        int addedIdx = mediaMuxer.addTrack(mVideoE.formatAudio);
        mediaMuxer.start();
        long pts = 0;
        MediaExtractorBox mAudioE;
        MediaExtractor extractor = mVideoE.mediaExtractor;
        extractor.selectTrack(mVideoE.trackAudio);
        mVideoE.getDurationAudio();
        int index = 0;
        for (String audioSeg : segs) {
            mAudioE = new MediaExtractorBox(audioSeg);
            sc1 = mAudioE.init();
            if (!sc1) {
                mediaMuxer.release();
                mVideoE.release();
                return false;
            }
            MediaExtractor extractor2 = mAudioE.mediaExtractor;
            extractor2.selectTrack(mAudioE.trackAudio);
            long timestamp = starts[index++];
            //不超出原来的时间戳
            if (timestamp > pts) {
                // Resume main at the current end; if the landed sample is still before it, advance
                // one sample so replaced audio is not repeated.
                extractor.seekTo(pts, MediaExtractor.SEEK_TO_NEXT_SYNC);
                if (extractor.getSampleTime() < pts) {
                    extractor.advance();
                }
                if (extractor.getSampleTime() >= pts) {
                    // Offset 0 keeps main's own timestamps, which already match the output
                    // timeline.
                    union(extractor, 0, timestamp, mediaMuxer, addedIdx, 0);
                }
                pts = timestamp;
            }
            pts = union(extractor2, pts, 0, mediaMuxer, addedIdx, 0);
            mAudioE.release();
        }
        //剩下的完成
        extractor.seekTo(pts, MediaExtractor.SEEK_TO_NEXT_SYNC);
        if (extractor.getSampleTime() < pts) {
            extractor.advance();
        }
        if (extractor.getSampleTime() >= pts) {
            // end 0 copies main through to its last sample.
            union(extractor, 0, 0, mediaMuxer, addedIdx, 0);
        }
        mediaMuxer.stop();
        mediaMuxer.release();
        mVideoE.release();
        return true;
    }

    /**
     * Each key maps to one fixed file in LibApp.CACHE_DIR, so calls with the same key overwrite
     * earlier output; for example, "union" gives CACHE_DIR/union.mp0.
     */
    private static String generateOutputpath(String key) {
        return LibApp.CACHE_DIR + "/" + key + ".mp" + 0;
    }
}
