/*
 * Decodes the video track of a media source with MediaCodec onto a Surface and paces its frames
 * either against an audio clock (play) or against the wall clock (playAsync). Samples flow from
 * putDecodeVideo into the codec input; readOutput dequeues one output buffer and caches its index;
 * playData renders it, reports the time to the owning CodecXPlayer, checks subtitles and reads
 * ahead. A background task thread runs queued Runnables and seeks, and while it is busy
 * isTaskRunning makes play() return without touching the codec. initExtractor also prepares the
 * next item on an executor, so a later switch to that same path can reuse its extractor and, on
 * Android M and later, an already started codec.
 */
package com.widget.video.player;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.view.Surface;

import com.widget.Logger;
import com.widget.clientservice.AsyncExecutor;
import com.widget.video.CodecMockSurface;
import com.widget.video.MediaExtractorAox;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import static android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM;
import static android.media.MediaExtractor.SEEK_TO_CLOSEST_SYNC;
import static android.media.MediaExtractor.SEEK_TO_PREVIOUS_SYNC;

/**
 * 视频播放控制(深度依赖 {@link CodecXPlayer})
 */
public class CodecXVideo {

    /**
     * 任务线程正在执行的标识，执行期间同步播放不更新 {@link MediaCodec}
     */
    private boolean isTaskRunning;

    /**
     * 任务线程执行的任务队列
     */
    private ArrayList<Runnable> lsTask = new ArrayList<>(3);

    /**
     * The outer loop calls runImp again after any exception, so one failing task does not end the
     * thread; both loops end only once isLoopTask is false.
     */
    private Thread runTask = new Thread() {

        @Override
        public void run() {
            while (isLoopTask) {
                try {
                    runImp();
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
        }

        // Each pass runs at most one queued Runnable and then any pending seek, and waits only
        // when neither is left; inside this anonymous Thread, this is runTask itself, the same
        // monitor that submitRunnable and submitTask lock and notify.
        private void runImp() throws Exception {
            while (isLoopTask) {
                Runnable r = null;
                synchronized (this) {
                    if (lsTask.size() > 0) {
                        r = lsTask.remove(0);
                    }
                }
                if (r != null) r.run();
                if (isSeeking) {
                    // Copies the latest requested target so that doSeeking can notice newer
                    // requests by comparing timeSeeking with timeToSeekUs.
                    timeSeeking = timeToSeekUs;
                    doSeeking();//执行seek
                }
                synchronized (this) {
                    // isTaskRunning is false only while the thread waits, which is what lets
                    // play() drive the codec from the caller's thread again.
                    if (!isSeeking && lsTask.size() <= 0) {
                        isTaskRunning = false;
                        wait();
                        isTaskRunning = true;
                    }
                }
            }
        }
    };

    /**
     * The player is used for next-item lookups, audio pausing and the frame, seek and subtitle
     * callbacks.
     */
    public CodecXVideo(CodecXPlayer player) {
        this.codecXPlayer = player;
    }

    /**
     * 初始化信息
     */
    public boolean init(Surface surface, String url) {
        // The surface must be stored before initExtractor, because initCodec configures the
        // decoder with it; onPlayListener is called below without a null check, so
        // setOnPlayListener must come first.
        this.surface = surface;
        if (!initExtractor(url)) {
            return false;
        }
        // Read after the track is selected and any seek to clipBegin, so it is the time of the
        // first sample that will be decoded.
        timestampStart = mediaExtractor.getSampleTime();
        onPlayListener.onInited(true);
        // Only the first init starts the task thread; later calls reuse it.
        if (runTask.getState() == Thread.State.NEW) {
            runTask.start();
        }
        return true;
    }

    // eg.初始化
    private boolean initExtractor(String mediaPath) {
        if (mediaExtractor != null) mediaExtractor.release();
        try {
            MediaExtractorAox source;
            // Reuses the background-prepared extractor only when mediaPath is the same String
            // reference as mediaNext; an equal string held in a different object opens the source
            // again.
            if (mediaPath == mediaNext && mediaExtractorNext != null) {
                mediaExtractor = mediaExtractorNext;
                source = this.mediaExtractorAoxNext;
                //清除缓存数据
                mediaExtractorNext = null;
            } else {
                // A pre-started codec belongs to the prepared next item, so it is released when
                // that item is not the one being opened.
                if (mediaCodecNext != null) {
                    mediaCodecNext.release();
                    mediaCodecNext = null;
                }
                source = new MediaExtractorAox(mediaPath, true);
                this.mediaExtractor = source.mediaExtractor;
                if (this.mediaExtractor == null) return false;
            }
            //直接复用好了的codec
            if (mediaCodecNext != null) {
                // The background codec replaces the current one without selecting the track or
                // seeking again, because the preparing task already did both; it was configured on
                // the mock surface, so on Android M and later its output is moved to the real
                // surface.
                if (mediaCodec != null) {
                    mediaCodec.release();
                }
                mediaCodec = mediaCodecNext;
                mediaCodecNext = null;
                if (VERSION.SDK_INT >= VERSION_CODES.M) {
                    mediaCodec.setOutputSurface(surface);
                }
            } else {
                // initCodec may only flush the existing decoder when the formats match; the seek
                // goes to the previous sync frame so that readOutput can decode up to clipBegin
                // and drop the earlier frames.
                initCodec(source.formatVideo, source.mimeVideo, false);
                mediaExtractor.selectTrack(source.trackVideo);
                if (clipBegin > 0) mediaExtractor.seekTo(clipBegin, SEEK_TO_PREVIOUS_SYNC);
            }
            // Assigned after initCodec, so initCodec compares the previous source's format against
            // the new one.
            mediaFormat = source.formatVideo;
        } catch (Exception e) {
            Logger.e(e);
            return false;
        }
        final String pathNext = codecXPlayer.getNextPlay(true);
        if (pathNext != null) {
            final FAttr fAttrNext = codecXPlayer.getNextFattr();
            // Runs off the caller's thread: it opens the next source and, on Android M and later
            // when an FAttr is present, starts a decoder on the shared mock surface, seeks to the
            // clip start and pre-feeds it; clipStart is in ms, so 1500 becomes 1,500,000 µs.
            AsyncExecutor.get().submit(new Runnable() {
                @Override
                public void run() {
                    MediaExtractorAox mediaExtractorAox = new MediaExtractorAox(pathNext, true);
                    MediaExtractor extractorNext = mediaExtractorAox.mediaExtractor;
                    if (extractorNext != null && VERSION.SDK_INT >= VERSION_CODES.M && fAttrNext != null) {
                        try {
                            if (codecMockSurface == null) codecMockSurface = new CodecMockSurface();
                            MediaCodec codec = MediaCodec.createDecoderByType(mediaExtractorAox.mimeVideo);
                            codec.configure(mediaExtractorAox.formatVideo, codecMockSurface.getSurface(), null, 0);
                            codec.start();
                            extractorNext.selectTrack(mediaExtractorAox.trackVideo);
                            if (fAttrNext.clipStart > 0)
                                extractorNext.seekTo(fAttrNext.clipStart * 1000L, SEEK_TO_PREVIOUS_SYNC);
                            if (prepareNextCodecInputbuff(codec, extractorNext, fAttrNext.clipStart * 1000L)) {
                                // The next path is read again and compared by reference; if it
                                // changed while decoding, this codec and extractor are released
                                // and nothing is cached.
                                if (codecXPlayer.getNextPlay(true) != pathNext) {//下一个资源已变化时不缓存
                                    codec.release();
                                    extractorNext.release();
                                    return;
                                }
                                mediaCodecNext = codec;
                            } else {
                                codec.release();
                            }
                        } catch (Exception e) {
                            Logger.e(e);
                        }
                    }
                    // The extractor and path are stored even when no codec was prepared, so
                    // initExtractor can still reuse the opened extractor and build a codec itself.
                    mediaExtractorAoxNext = mediaExtractorAox;
                    mediaExtractorNext = extractorNext;
                    mediaNext = pathNext;
                }
            });
        }
        return true;
    }

    /**
     * 预先给下一个视频的MediaCodec填充输入数据，丢弃早于剪辑开始时间的输出
     */
    private boolean prepareNextCodecInputbuff(MediaCodec mediaCodec, MediaExtractor mediaExtractor, long clipStart) {
        // Feeds samples while input buffers come free within 20 ms, then drains output, dropping
        // unrendered frames earlier than clipStart; it returns once a frame at or after clipStart
        // is dequeued, after end of stream is queued, or after more than 15 consecutive attempts
        // with neither input nor a usable frame.
        int countVideoOutputRetry = 0;
        BufferInfo nextBufferInfo = new BufferInfo();
        long presentationTimeUs = 0;
        while (true) {
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(20000);
            if (inputBufferIndex < 0) {
                if (countVideoOutputRetry++ > 15) {
                    return true;
                }
                int outputBufferIndex = mediaCodec.dequeueOutputBuffer(nextBufferInfo, 0);
                if (outputBufferIndex < 0) {//没有可用
                    // No output yet; the retry counter keeps growing, so this wait is bounded.
                    continue;
                }
                if (nextBufferInfo.presentationTimeUs < clipStart) {
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    // Each dropped early frame resets the counter, because the decoder is still
                    // making progress.
                    countVideoOutputRetry = 0;
                    continue;
                }
                return true;
            }
            ByteBuffer buffer = mediaCodec.getInputBuffers()[inputBufferIndex];
            int sampleSize = mediaExtractor.readSampleData(buffer, 0);
            boolean end = false;
            // A negative size means the extractor has no more samples; an empty buffer carrying
            // the end-of-stream flag is queued with the last sample's timestamp.
            if (sampleSize < 0) {
                sampleSize = 0;
                end = true;
            } else {
                presentationTimeUs = mediaExtractor.getSampleTime();
            }
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, end ? BUFFER_FLAG_END_OF_STREAM : 0);
            if (end) {
                break;
            } else {
                mediaExtractor.advance();
            }
        }
        return true;
    }

    /**
     * 设置解码资源
     */
    private void initCodec(MediaFormat format, String mime, boolean except) throws IOException {
        // Unless except is true, a decoder whose old format Player.compareFormat matches with the
        // new one is only flushed; setSurface passes true because the decoder has to be rebuilt on
        // the new surface.
        if (!except && mediaFormat != null && mediaCodec != null) {
            if (Player.compareFormat(mediaFormat, format, true)) {
                mediaCodec.flush();
                return;
            }
        }
        if (mediaCodec != null) mediaCodec.release();
        mediaCodec = MediaCodec.createDecoderByType(mime);
        mediaCodec.configure(format, surface, null, 0);
        mediaCodec.start();
        // Tells the next prepare() to wait up to 50 ms for the first input buffer of the fresh
        // decoder.
        isJustCodecStarted = true;
    }

    //--->>>> seek控制

    /**
     * 设置裁剪的开始播放时间，单位：毫秒(ms)
     */
    public void setClipBegin(int ms, int clipEndMs) {
        // Converts to µs, so 2500 ms becomes 2,500,000; it affects the next initExtractor seek,
        // the frame dropping in readOutput and the position fallback.
        clipBegin = ms * 1000L;
    }

    /**
     * 设置渲染视图
     * 注：当surface传空，就销毁了解码器资源
     */
    public void setSurface(Surface surface) {
        // Re-setting the same surface does nothing; a null surface frees the decoder, and any
        // other one rebuilds it there and re-decodes to the current position.
        if (this.surface == surface) return;
        this.surface = surface;
        codecXPlayer.pauseAudioCasually();
        if (surface == null) {
            destroyCodec();
            return;
        }
        // The position is captured before isSeeking is set, then reused as the seek target;
        // mediaFormat has to exist, so init must have succeeded.
        long timeToSeekUs = getCurrentUnitPos();
        isSeeking = true;
        this.timeToSeekUs = timeToSeekUs;
        try {
            initCodec(mediaFormat, mediaFormat.getString(MediaFormat.KEY_MIME), true);
        } catch (Exception e) {
            Logger.e(e);
            return;
        }
        timeSeeking = this.timeToSeekUs;
        // Wakes the task thread, which sees isSeeking and runs doSeeking to render a frame on the
        // new surface.
        submitTask();
    }

    /**
     * 替换视频源
     */
    public void setUri(final String mediaPath) {
        // Runs on the task thread, so resetting flags, switching extractor and decoder, and
        // feeding the first input never overlap with play() or with a seek.
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                clearplay();
                initExtractor(mediaPath);
                prepare();
            }
        });
    }

    public void setOnPlayListener(Player.OnPlayListener onPlayListener) {
        this.onPlayListener = onPlayListener;
    }

    public void setZimu(EditorScheme.Zimu zimu) {
        // A new checker starts with its index at 0 and no text shown, so the displayed text is
        // cleared to match.
        if (zimu != null) {
            zimuChecker = new ZimuChecker(zimu);
            codecXPlayer.onTimedText(null);
            isExistZimu = true;
        } else {
            isExistZimu = false;
            if (zimuChecker != null) codecXPlayer.onTimedText(null);
        }
    }

    public float getHeightFactor() {
        // 0 means no output-format change has been seen yet; for example a 1080-row source decoded
        // at 1088 rows gives 1080 / 1090, about 0.991.
        if (heightCodec == 0) return -1;
        int heightSrc = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        //解码输出高度大于源高度时，按比例修正
        return heightCodec > heightSrc ? (heightSrc * 1f) / (heightCodec + 2) : 1;
    }

    public long getSampleTimeStart() {
        return timestampStart;
    }

    public int[] getVideoSize() {
        MediaFormat format = mediaFormat;
        // Sizes come from the source track format, not from the decoder's output format.
        return new int[]{format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT)};
    }

    public long getCurrentPosition() {
        // While seeking, the pending target is reported; before any frame has been rendered, a
        // clipped source reports clipBegin instead of 0; values are µs.
        if (isSeeking) return timeToSeekUs;
        return currentPosUs == 0 && clipBegin > 0 ? clipBegin : currentPosUs;
    }

    public long getCurrentUnitPos() {
        if (isSeeking) return timeToSeekUs;
        return currentPosUs == 0 && clipBegin > 0 ? clipBegin : currentPosUs;
    }

    /**
     * 获取视频时间长度，单位：ms(毫秒)
     */
    public int getDuration() {
        // KEY_DURATION is in µs, so 12,345,678 becomes 12345 ms.
        return (int) (mediaFormat.getLong(MediaFormat.KEY_DURATION) / 1000);
    }

    /**
     * 设置seek时间
     */
    public void seekTo(long timeUs) {
        // The target is always updated, but only the first request of a seek wakes the thread;
        // later ones move the target, which doSeeking picks up.
        timeToSeekUs = timeUs;
        if (!isSeeking) {
            isSeeking = true;
            submitTask();
        }
    }

    public boolean isSeeking() {
        return isSeeking;
    }

    /**
     * 异步播放
     */
    public void playAsync() {
        // Paces frames by the wall clock from when this thread starts: with a frame at 40,000 µs
        // and 15 ms elapsed it sleeps 25 ms, then renders; the loop ends on end of output or an
        // exception.
        new Thread() {
            @Override
            public void run() {
                isAsync = true;
                try {
                    long startMs = System.currentTimeMillis();
                    while (true) {
                        if (isExistFrame) {
                            long deltaMs = bufferInfo.presentationTimeUs / 1000 - (System.currentTimeMillis() - startMs);
                            if (deltaMs > 0) {
                                Thread.sleep(deltaMs);
                            }
                            playData();
                            continue;
                        } else if (isEndOutput) {
                            onPlayListener.onComplte(CodecXVideo.this);
                        } else {
                            readOutput();
                            continue;
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isAsync = false;
                // A release() made while this thread ran only set end flags, so the actual freeing
                // happens here, after isAsync is cleared.
                if (isStoped) {
                    release();//已停止时由异步线程释放资源
                }
            }
        }.start();
    }

    /**
     * 准备开始播放
     */
    public void prepare() {
        // Fills as many codec input buffers as are free; a fresh decoder gets one 50 ms wait for
        // its first buffer.
        putDecodeVideo(isJustCodecStarted);
        isJustCodecStarted = false;
    }

    /**
     * 同步播放:按音频PTS同步显示视频帧
     */
    public void play(long audioCurrentUs) {
        // Meant to be called repeatedly with the audio position; a frame stays cached until audio
        // reaches it, so a frame at 100,000 µs is held at 90,000 and rendered at 110,000.
        if (isTaskRunning || isStoped) return;
        try {
            if (!isExistFrame) {
                readOutput();
            }
            if (isExistFrame) {
                if (bufferInfo.presentationTimeUs <= audioCurrentUs)
                    playData();
            } else if (isEndOutput) {
                onPlayListener.onComplte(CodecXVideo.this);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * 重新开始播放，执行重置操作
     */
    public void resetplay(final boolean asyncTask) {
        // Without asyncTask, a player still at position 0 is left alone; otherwise the restart
        // runs on the task thread.
        if (currentPosUs == 0 && !asyncTask) return;
        submitRunnable(new Runnable() {
            @Override
            public void run() {
                currentPosUs = 0;
                // With the closest sync frame the decoder may start slightly before clipBegin;
                // readOutput drops any such frames.
                mediaExtractor.seekTo(clipBegin, SEEK_TO_CLOSEST_SYNC);
                mediaCodec.flush();
                isExistFrame = false;
                isEndOutput = false;
                isEndInput = false;
                prepare();
            }
        });
    }

    /**
     * 清除上一次视频渲染的状态
     */
    public void clearplay() {
        // Resets only the playback flags; the codec and extractor are left as they are.
        currentPosUs = 0;
        isExistFrame = false;
        isEndOutput = false;
        isEndInput = false;
    }

    // eg. 把资源数据提供给MediaCodec解码器
    private void putDecodeVideo(boolean isFirstRead) {
        MediaExtractor mediaExtractor = this.mediaExtractor;
        long presentationTimeUs = 0L;
        while (true) {
            // Only the first dequeue may wait 50 ms; later ones return at once, so the loop stops
            // when the codec has no free input buffer.
            int inputBufferIndex = mediaCodec.dequeueInputBuffer(isFirstRead ? 50000 : 0);
            if (inputBufferIndex < 0) break;
            ByteBuffer buffer = mediaCodec.getInputBuffers()[inputBufferIndex];
            int sampleSize = mediaExtractor.readSampleData(buffer, 0);
            boolean end = false;
            if (sampleSize < 0) {
                isEndInput = true;
                // Restarts the try-again count so that readOutput's limit counts only waits after
                // the input has ended.
                countTryAgain = 0;//重置
                sampleSize = 0;
                end = true;
            } else {
                presentationTimeUs = mediaExtractor.getSampleTime();
            }
            mediaCodec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, end ? BUFFER_FLAG_END_OF_STREAM : 0);
            if (isFirstRead) isFirstRead = false;
            if (end) break;
            else mediaExtractor.advance();
        }
    }

    // eg.渲染输出视频帧，然后继续去调用解码
    private void playData() {
        // Cleared before rendering because the buffer index stops being valid once released.
        isExistFrame = false;
        currentPosUs = bufferInfo.presentationTimeUs;
        mediaCodec.releaseOutputBuffer(outputBufIndex, true);/*渲染在surface上*/
        // Subtitle timestamps are in ms, so the µs presentation time is divided by 1000.
        if (isExistZimu) zimuChecker.check((int) (bufferInfo.presentationTimeUs / 1000));
        codecXPlayer.onVFrame(currentPosUs);
        // isRenderFirst is never set back, so onStart fires only for the first frame this object
        // renders.
        if (isRenderFirst) {
            isRenderFirst = false;
            onPlayListener.onStart(CodecXVideo.this);
        }
        // Reads ahead so that the next frame is already cached for play() or playAsync.
        readOutput();
    }

    // eg.读取渲染输出
    private void readOutput() {
        if (!isEndInput)
            //读取原始数据，送入解码
            putDecodeVideo(false);
        if (isEndOutput) return;
        int index = mediaCodec.dequeueOutputBuffer(bufferInfo, 8000);
        if (index >= 0) {
            // While seeking, frames before the seek target are released without rendering; frames
            // before clipBegin are always dropped; both cases recurse to read the next output.
            if (isSeeking && bufferInfo.presentationTimeUs < timeSeeking) {
                mediaCodec.releaseOutputBuffer(index, false);/*不渲染在surface上*/
                readOutput();//重复调用，丢弃拿到的解码数据，直到大于seek的时间戳
                return;
            }
            if (bufferInfo.presentationTimeUs < clipBegin) {
                mediaCodec.releaseOutputBuffer(index, false);/*不渲染在surface上*/
                readOutput();
                return;
            }
            outputBufIndex = index;//缓存，for VideoPlayAsync...
            isExistFrame = true;
        } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (isEndInput) {
                // After input has ended, more than 15 empty polls in a row (each an 8 ms dequeue
                // wait plus a 20 ms sleep) are treated as end of output.
                if (++countTryAgain > 15) {
                    Logger.e("video decode always try again later .");
                    isEndOutput = true;
                    isExistFrame = false;
                    return;
                }
            } else if (countTryAgain > 0) countTryAgain = 0;
            try {
                Thread.sleep(20);
            } catch (Exception e) {
                e.printStackTrace();
            }
            readOutput();
        } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {//不需要处理
            readOutput();
        } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The decoder's output height is kept for getHeightFactor.
            heightCodec = mediaCodec.getOutputFormat().getInteger(MediaFormat.KEY_HEIGHT);
            readOutput();
        }
        // bufferInfo is shared, so this flag check runs after every branch, including after the
        // recursive calls return.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            isExistFrame = false;
            isEndOutput = true;
        }
    }

    private void destroyCodec() {
        if (mediaCodec != null) {
            mediaCodec.release();
            mediaCodec = null;
            Logger.d("destroy video codec.");
        }
    }

    /**
     * 关闭视频解码器
     */
    public void release() {
        // While playAsync runs, only the end flags are set so that its loop stops and that thread
        // calls release again; otherwise everything is freed, including the prepared next item,
        // and the task thread is woken with isLoopTask false so it exits.
        isStoped = true;
        if (isAsync) {
            isExistFrame = false;
            isEndOutput = true;
            isEndInput = true;//让异步线程停掉播放
        } else {
            if (mediaCodec != null) mediaCodec.release();
            if (mediaExtractor != null) mediaExtractor.release();
            if (codecMockSurface != null) codecMockSurface.release();
            if (mediaExtractorNext != null) {
                mediaExtractorNext.release();
                mediaExtractorNext = null;
            }
            if (mediaCodecNext != null) {
                mediaCodecNext.release();
                mediaCodecNext = null;
            }
            mediaCodec = null;
            mediaExtractor = null;
            codecMockSurface = null;
            isLoopTask = false;
            submitTask();
        }
        Logger.d("CodecXVideo released.");
    }
    //<<<<---

    /**
     * 执行seek：
     * 有新的任务时中断返回；
     * 外部有新的seek时间戳时，中断当前解码，重新seek
     */
    private void doSeeking() {
        while (true) {
            // Each pass restarts from the previous sync frame; for a target of 5,000,000 µs and a
            // keyframe at 4,000,000, the frames from 4.0 s up to the target are decoded and
            // dropped in readOutput.
            mediaExtractor.seekTo(timeSeeking, SEEK_TO_PREVIOUS_SYNC);
            mediaCodec.flush();
            isExistFrame = false;
            isEndOutput = false;
            isEndInput = false;
            // Queued tasks go first: isSeeking stays true, so runImp runs the task and then calls
            // doSeeking again.
            if (lsTask.size() > 0) return;
            if (timeSeeking != timeToSeekUs) {
                timeSeeking = timeToSeekUs;
                continue;/*UI层不断调用了seek，快速解码的跳出处理*/
            }
            if (lsTask.size() > 0) return;
            readOutput();//开始解码到seek点
            // Renders the first frame at or after the target so the surface stops showing the
            // picture from before the seek.
            if (isExistFrame) playData();//提前渲染一次frame，否则显示上一次的图片
            // The seek completes only if no new target arrived while decoding; otherwise the loop
            // repeats with the newer one.
            if (timeSeeking == timeToSeekUs) {
                isSeeking = false;
                Logger.d("CodecXVideo seek complete..." + timeSeeking + " " + getCurrentPosition());
                codecXPlayer.onSeekComplete(true);
                return;
            }
            timeSeeking = timeToSeekUs;
        }
    }

    private void submitRunnable(Runnable r) {
        // Locks runTask, the monitor that runImp waits on, and sets isTaskRunning at once so that
        // play() leaves the codec alone before the task starts.
        synchronized (runTask) {
            lsTask.add(r);
            isTaskRunning = true;
            runTask.notify();
        }
    }

    private void submitTask() {
        synchronized (runTask) {
            isTaskRunning = true;
            runTask.notify();
        }
    }

    private boolean isLoopTask = true;//置false时，runTask会退出

    CodecXPlayer codecXPlayer;

    private boolean isRenderFirst = true;

    /**
     * An off-screen surface used only to configure the background-prepared decoder; it is created
     * lazily and freed in release.
     */
    private CodecMockSurface codecMockSurface;

    Player.OnPlayListener onPlayListener;

    private boolean isJustCodecStarted;

    private boolean isAsync;

    private int heightCodec;

    private ZimuChecker zimuChecker;

    private boolean isExistZimu;

    private long timestampStart;

    private Surface surface;

    private MediaExtractor mediaExtractor;

    /**
     * These next-item fields are written by the executor task in initExtractor and consumed or
     * released by initExtractor and release.
     */
    MediaExtractor mediaExtractorNext;

    MediaExtractorAox mediaExtractorAoxNext;

    private MediaCodec mediaCodec;

    MediaCodec mediaCodecNext;

    /**
     * isExistFrame means outputBufIndex holds a dequeued, unrendered buffer; isEndInput and
     * isEndOutput mark end of stream on each side of the decoder.
     */
    private boolean isExistFrame, isEndInput, isEndOutput;

    private int outputBufIndex;

    /**
     * Holds the info of the most recently dequeued output buffer; playAsync, play and playData
     * read its presentation time.
     */
    private BufferInfo bufferInfo = new BufferInfo();

    private boolean isSeeking, isStoped;

    /**
     * timeToSeekUs is the latest requested target and timeSeeking the target currently being
     * decoded; both are µs.
     */
    private long timeToSeekUs, timeSeeking;

    /**
     * currentPosUs is the time of the last rendered frame, 0 after a reset; clipBegin is in µs.
     */
    private long currentPosUs, clipBegin;

    private MediaFormat mediaFormat;

    private int countTryAgain;

    String mediaNext;

    //字幕时间段检查
    private class ZimuChecker {

        private boolean showing;

        private int index, count;

        private String[] txts;

        private int[] timeScopes;

        /**
         * timeScopes is expected to hold [start, end] pairs in ms, with txts[k] shown for pair k.
         */
        public ZimuChecker(EditorScheme.Zimu z) {
            this.txts = z.txts;
            this.timeScopes = z.zimuTimestamps;
            this.count = timeScopes.length;
        }

        /**
         * Resumes from the last matched pair; a time before a pair's start but after the previous
         * pair's end sends null, and one inside a pair sends that text once. With
         * {1000,2000,3000,4000}, time 2500 sends null at index 2, time 3500 sends txts[1], and a
         * later time of 1500 is not above 2000, so the search restarts at 0 and sends txts[0].
         */
        public void check(int time) {
            int i = index;
            while (i < count) {
                if (time < timeScopes[i]) {
                    if (i != 0 && time <= timeScopes[i - 1]) {//时间戳后退，从头查找
                        i = 0;
                        continue;
                    }
                    if (showing) {
                        codecXPlayer.onTimedText(null);
                        showing = false;
                    }
                    index = i;
                    return;
                } else if (time <= timeScopes[i + 1] && time >= timeScopes[i]) {
                    if (!showing || index != i) {
                        codecXPlayer.onTimedText(txts[i / 2]);
                        showing = true;
                    }
                    index = i;
                    return;
                }
                i += 2;
            }
            if (showing) {
                codecXPlayer.onTimedText(null);
                showing = false;
            }
            // Past the last pair, the index stays on that pair so a later backward time can still
            // restart the search.
            index = count - 2;
        }
    }//end class ZimuChecker
}
