/*
 * Decodes the audio track of one media file with MediaCodec and sends the PCM either to a
 * streaming AudioTrack or, once an encoder is set, to that encoder, optionally mixing in a second
 * decoded music source. Public calls such as play, seek, setBgMusic and release mostly just
 * enqueue Runnables; a single worker thread, started lazily, takes them in submission order, so
 * all extractor, codec and track calls run there. play feeds input with offer, drains output with
 * playUntil up to a target time, and mixMusic blends music chunks into each frame. Callers read
 * the latest positions from timepos and timeposMusic.
 */
package com.widget.video.tpl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.widget.Logger;
import com.widget.util.Helper;
import com.widget.video.AudioDecoder;
import com.widget.video.AudioMan;
import com.widget.video.MediaEncoderGL;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * manage audio playback of the main audio, optionally mixed with background music.
 */
public class TplCodecAudioPlayer {
    MediaExtractor mediaExtractor;
    MediaCodec mediaCodec;
    ByteBuffer[] mCodecInputBuffers;
    ByteBuffer[] mCodecOutputBuffers;
    boolean isAudioEnd = false;
    MediaFormat mediaFormat;
    AudioTrack audioTrack;
    private AudioDecoder decoderMusic;
    /**
     * Holds music bytes lined up with the current main frame; setBgMusic allocates it once at 20
     * KiB and reuses it for every later music source, and mcOffset counts the bytes already
     * filled.
     */
    private byte[] musicCache;
    /**
     * record offset in musicCache buffer.
     */
    private int mcOffset;
    private String bgMusic;
    /**
     * Range of main presentation times in which frames are mixed even when isMixMusic is off;
     * setBgMusic(null, ...) sets both to 0, so no non-negative time falls inside.
     */
    private int musicMixBegin, musicMixEnd;
    /**
     * Set once the extractor has run dry and the end-of-stream buffer is queued; offer then feeds
     * nothing until seekImpl clears it.
     */
    private boolean isSawEnd;
    /**
     * Only setMediaEncoder sets this, and nothing clears it.
     */
    private boolean isEncodeStore;
    private MediaEncoderGL mediaEncoder;
    /**
     * operations (play, seek, init, release) run in order on the worker thread.
     */
    private BlockingQueue<Runnable> queueRunnable;
    /**
     * Checked by the worker loop after each Runnable, so the loop ends right after releaseImpl
     * runs.
     */
    private boolean isReleased;
    /**
     * Turned on by setBgMusic and off at the end of every play Runnable, so mixing outside the
     * range lasts one play call unless setBgMusic is queued again.
     */
    private boolean isMixMusic;
    /**
     * main audio weight
     */
    private float scaleAudioMain = 0.0f;
    /**
     * Time of the last decoded output frame or the last seek target; -1 until then, so play(0)
     * takes the offer path because 0 - (-1) is only 1.
     */
    private int timepos = -1;
    private long timeposMusic = 0;
    private Thread threadRunnable;
    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /**
     * Starts empty and is reallocated whenever an output frame's size differs from its length.
     */
    byte[] frameBuf = new byte[0];

    public TplCodecAudioPlayer(final String audioBase) {
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                initExtractor(audioBase);
            }
        });
    }

    /**
     * Picks the first track whose lower-cased MIME contains "audio" and builds the decoder for it.
     * Returns true even with no such track, in which case no codec is created and play and seek
     * return early; false only on an IOException.
     */
    private boolean initExtractor(String videoNameBase) {
        if (mediaExtractor != null)
            mediaExtractor.release();
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(videoNameBase);
            final int size = mediaExtractor.getTrackCount();
            for (int i = 0; i < size; i++) {
                MediaFormat mFormat = mediaExtractor.getTrackFormat(i);
                String mime = mFormat.getString(MediaFormat.KEY_MIME).toLowerCase();
                if (mime.contains("audio")) {
                    // Must be stored before initCodec, because initAudioTrack reads the sample
                    // rate and channel count from this field.
                    mediaFormat = mFormat;
                    mediaExtractor.selectTrack(i);
                    initCodec(mFormat, mime);
                    break;
                }
            }
            return true;
        } catch (IOException e) {
            Logger.e(e);
        }
        return false;
    }

    private void initCodec(MediaFormat mFormat, String mime) throws IOException {
        if (mediaCodec != null)
            mediaCodec.release();
        mediaCodec = MediaCodec.createDecoderByType(mime);
        // no surface and MediaCrypto.
        mediaCodec.configure(mFormat, null, null, 0);
        mediaCodec.start();
        initAudioTrack();
        mCodecInputBuffers = mediaCodec.getInputBuffers();
        mCodecOutputBuffers = mediaCodec.getOutputBuffers();

        // Primes the codec with as many input samples as it will take at once.
        offer();
    }

    /**
     * A channel count of 2 selects stereo and any other count mono; the track buffer is four times
     * the platform minimum for 16-bit PCM, so a minimum of 3840 bytes gives 15360.
     */
    private void initAudioTrack() {
        int sampleRateInHz = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);

        int channel = AudioFormat.CHANNEL_OUT_MONO;
        if (mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 2) {
            channel = AudioFormat.CHANNEL_OUT_STEREO;
        }
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channel,
                AudioFormat.ENCODING_PCM_16BIT);
        int audioSubmitSize = minBufferSize * 4;
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channel,
                AudioFormat.ENCODING_PCM_16BIT, audioSubmitSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /**
     * Fills free input buffers without waiting until none is free or the extractor runs out; at
     * the end it queues one empty end-of-stream buffer and sets isSawEnd.
     */
    private void offer() {
        while (!isSawEnd) {
            int inputBufIndex = mediaCodec.dequeueInputBuffer(0);
            if (inputBufIndex < 0) {
                break;
            }
            ByteBuffer dstBuf = mCodecInputBuffers[inputBufIndex];
            int sampleSize = mediaExtractor.readSampleData(dstBuf, 0);
            if (sampleSize < 0) {
                mediaCodec.queueInputBuffer(inputBufIndex, 0, 0, 0L,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                isSawEnd = true;
                break;
            } else {
                mediaCodec.queueInputBuffer(inputBufIndex, 0, sampleSize,
                        mediaExtractor.getSampleTime(), 0);
                mediaExtractor.advance();
            }
        }
    }

    /**
     * @param timeUsExit decode and output audio until a frame at or past this timestamp is written,
     *                   or the input has ended and no output is left.
     */
    private void playUntil(int timeUsExit) {
        ByteBuffer[] codecOutputBuffers = mediaCodec.getOutputBuffers();
        while (true) {
            int res = mediaCodec.dequeueOutputBuffer(info, 1000);
            if (res >= 0) {
                int outputBufIndex = res;
                ByteBuffer outputBuf = codecOutputBuffers[outputBufIndex];
                if (frameBuf.length != info.size) {
                    Logger.w("audio buf recreate...ori:" + frameBuf.length + " " + info.size);
                    frameBuf = new byte[info.size];
                }
                outputBuf.get(frameBuf);
                outputBuf.clear();
                timepos = (int) info.presentationTimeUs;

                // A frame is written as-is only when mixing is off and its time lies outside
                // [musicMixBegin, musicMixEnd); with a range of 1,000,000 to 3,000,000 a frame at
                // 2,000,000 is mixed even after play has cleared isMixMusic.
                if (isEncodeStore) {
                    if (!isMixMusic && (timepos < musicMixBegin || timepos >= musicMixEnd)) {
                        mediaEncoder.offerAudio(frameBuf, info.size);
                    } else {
                        mediaEncoder.offerAudio(mixMusic(frameBuf, info.size), info.size);
                    }
                } else {
                    if (!isMixMusic && (timepos < musicMixBegin || timepos >= musicMixEnd)) {
                        audioTrack.write(frameBuf, 0, info.size);
                    } else {
                        audioTrack.write(mixMusic(frameBuf, info.size), 0, info.size);
                    }
                }

                mediaCodec.releaseOutputBuffer(outputBufIndex, false);

                // Stops after the first frame at or past the exit time, once it is written; play
                // passes its target plus 40,000, so play(1,000,000) drains up to a frame at
                // 1,040,000 or later.
                if (info.presentationTimeUs >= timeUsExit)
                    break;

            } else {
                // With no output ready and input left, more samples are fed and the loop retries
                // after 10 ms; once input has ended it falls through to the break below.
                if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output yet, feed more input.
                    if (!isSawEnd) {
                        offer();
                        // let the codec process data
                        Helper.threadSleep(10);
                        continue;
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = mediaCodec.getOutputBuffers();
                    continue;
                } else {
                    if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // Retunes the track to the new output sample rate.
                        audioTrack.setPlaybackRate(mediaCodec.getOutputFormat().getInteger(MediaFormat.KEY_SAMPLE_RATE));
                    }
                    continue;
                }
                // input ended and no output left.
                break;
            }
        }

    }

    public void setMediaEncoder(MediaEncoderGL me) {
        mediaEncoder = me;
        isEncodeStore = true;
    }

    /**
     * Queued so the encoder's audio closes only after every play already in the queue has written
     * its frames; requires setMediaEncoder first.
     */
    public void signalEndEncode() {
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                mediaEncoder.tryCloseAudio();
            }
        });
    }

    /**
     * queue playback up to timeUs and return immediately.
     * seeks first when timeUs is more than 0.5s ahead of the current position.
     *
     * @param timeUs
     */
    public void play(final int timeUs) {
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                if (mediaCodec == null) {
                    return;
                }
                // A target more than 500,000 ahead seeks, e.g. timepos 1,000,000 and
                // play(1,700,000); targets at or behind timepos only top up input.
                if (timeUs - timepos > 500000) {
                    Logger.d("TplCodecaudioplayer play require seek...dest:" + timeUs + " cur:" + timepos);
                    seekImpl(timeUs);
                } else {
                    offer();
                }

                playUntil(timeUs + 40000);
                isMixMusic = false;
            }
        });
    }

    public void seekZero() {
        seek(0);
        // Runs on the calling thread, since the null branch of setBgMusic is not queued, so music
        // settings may clear before the queued seek runs.
        setBgMusic(null, 0, 0, 0, 0);
    }

    public void seek(final int timeUs) {
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                seekImpl(timeUs);
            }
        });
    }

    private void seekImpl(int timeUs) {
        if (mediaCodec == null) {
            return;
        }
        // Targets within 10,000 of timepos are skipped; otherwise codec and track are flushed so
        // no frames from the old position are heard.
        if (Math.abs(timeUs - timepos) < 10000) {
            return;
        }
        mediaExtractor.seekTo(timeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        mediaCodec.flush();
        audioTrack.flush();
        isAudioEnd = false;
        isSawEnd = false;
        timepos = timeUs;
        offer();
        Logger.d("TplCodecAudioPlayer seek ..." + timeUs);
    }

    public void setBgMusic(final String music, final int timeUsBegin,
                           final float scaleMain, final int musicBegin, final int musicEnd) {
        if (music != null) {
            submitRunnable(new Runnable() {
                @Override
                public void run() {
                    // A source equal by reference to the current one only re-enables mixing and
                    // updates the weight; start time and mix range keep their earlier values.
                    if (bgMusic == music) {
                        isMixMusic = true;
                        scaleAudioMain = scaleMain;
                        return;
                    }
                    // init music.
                    AudioDecoder oldMusic = null;
                    AudioDecoder decodeMusic = new AudioDecoder();

                    // timeUsBegin is divided by 1000, so 2,500,000 becomes 2500; on failure the
                    // old decoder stays but mixing is switched off.
                    if (decodeMusic.initMedia(music, timeUsBegin / 1000)) {
                        oldMusic = decoderMusic;
                        decoderMusic = decodeMusic;
                        bgMusic = music;
                        scaleAudioMain = scaleMain;
                        musicMixBegin = musicBegin;
                        musicMixEnd = musicEnd;
                        if (musicCache == null) {
                            musicCache = new byte[20 * 1024];
                        }
                        // Reset so leftover bytes of the previous source are overwritten rather
                        // than mixed.
                        mcOffset = 0;

                        isMixMusic = true;

                        if (oldMusic != null) {
                            oldMusic.close();
                        }
                    } else {
                        isMixMusic = false;
                    }
                }
            });
        } else {
            // Clears settings directly on the calling thread, leaving the decoder and cache in
            // place.
            isMixMusic = false;
            musicMixBegin = 0;
            musicMixEnd = 0;
            timeposMusic = 0;
            bgMusic = null;
        }
    }

    public long getTimeposMusic() {
        return timeposMusic;
    }

    public long getTimeposUs() {
        return timepos;
    }

    /**
     * When the 6-slot queue stays full for 1000 ms the Runnable is only logged, never run. The
     * worker exits after the Runnable that sets isReleased, or on interrupt, then clears
     * threadRunnable so a later submission starts a new thread.
     */
    private void submitRunnable(Runnable runnable) {
        if (queueRunnable == null) {
            queueRunnable = new ArrayBlockingQueue<>(6);
        }
        try {
            if (!queueRunnable.offer(runnable, 1000, TimeUnit.MILLISECONDS)) {
                Logger.e("TplCodecAudioPlayer queue runnable still no space,, when timeout.");
            }
        } catch (InterruptedException e) {
            Logger.e(e);
        }

        if (threadRunnable == null) {
            // runs queued operations until released.
            threadRunnable = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            queueRunnable.take().run();
                            if (isReleased)
                                break;
                        }
                        Logger.d("TplaudioPlayer thread break");
                    } catch (InterruptedException e) {
                        Logger.d("TplaudioPlayer thread destroy.");
                    }
                    threadRunnable = null;
                }
            };
            threadRunnable.start();
        }
    }

    /**
     * Fills musicCache until it holds lenMain bytes, mixes it into mainAudio, which is both input
     * and output, and keeps the unused tail of the last chunk. Example: lenMain 4096, chunks of
     * 3000: the second chunk gives 1096 bytes, then its other 1904 move to the cache start and
     * mcOffset becomes 1904.
     */
    private byte[] mixMusic(byte[] mainAudio, int lenMain) {
        byte[] rtn = null;
        int skipOffset = 0;

        while (mcOffset < lenMain) {
            rtn = decoderMusic.getDecodeAudio();
            timeposMusic = decoderMusic.getTimePositionUs();
            // If the music ends mid-fill, the frame is returned unmixed and the cache and mcOffset
            // keep their partial state.
            if (rtn == null) {
                return mainAudio; // audio end.
            }

            int copyLen = lenMain - mcOffset;
            if (copyLen > rtn.length) {
                copyLen = rtn.length;
            }
            System.arraycopy(rtn, 0, musicCache, mcOffset, copyLen);
            mcOffset += copyLen;
            // Set only when a chunk is cut short, which also ends the loop, so it always refers to
            // the chunk still in rtn.
            if (copyLen < rtn.length) {
                // for next loop copy, 
                skipOffset = copyLen;
            }
        }
        AudioMan.mixRawAudioBytes(mainAudio, 0,
                musicCache, 0, lenMain, scaleAudioMain, mainAudio);

        // skip for next op
        if (skipOffset > 0) {
            System.arraycopy(rtn, skipOffset
                    , musicCache, 0, rtn.length - skipOffset);
            mcOffset = rtn.length - skipOffset;
        } else {
            mcOffset = 0;
        }

        return mainAudio;
    }

    /**
     * when draw thread end.
     */
    public void release() {
        // Queued behind pending operations, so everything submitted earlier still runs first.
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                releaseImpl();
            }
        });
    }

    /**
     * Nulls each resource so play and seek return early afterwards; the codec is stopped before
     * release.
     */
    public void releaseImpl() {
        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
            mediaCodec = null;
        }
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
        if (decoderMusic != null) {
            decoderMusic.close();
            decoderMusic = null;
        }
        threadRunnable = null;
        isReleased = true;
        Logger.d("TplCodeAudioPlayer release. audioTrack = " + audioTrack);

    }
}
