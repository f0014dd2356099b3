/*
 * Extracts still frames from the first video track of a file at requested millisecond positions.
 * Each request is pushed as a time and a callback onto two paired bounded queues. A background
 * thread seeks to a sync sample for each time, feeds that one sample to a decoder that renders
 * into the GL renderer's surface, and waits for the frame. The renderer creates the decoder once
 * its surface exists, and hands each rendered bitmap to the oldest waiting callback.
 * requestBitmapAt starts a decode thread only when the running flag, read under the time queue's
 * lock, is clear.
 */
package com.widget.video;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.view.Surface;

import com.widget.Logger;
import com.widget.util.Helper;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 从视频中获取指定时间的图片（解码输出到GL渲染的Surface，再回调图片）
 */
public class MediaImgExtractor {
    String mediapath;

    /**
     * Pending positions in milliseconds, consumed one per decoder input; the n-th entry pairs with
     * the n-th callback in queueCallback. The queue object is also the lock guarding running.
     */
    ArrayBlockingQueue<Integer> queueTimePoint;
    ArrayBlockingQueue<Callback> queueCallback;
    private MediaCodec mediaCodec;
    MediaFormat mediaFormat;

    String mimeVideo;
    private MediaExtractor mediaExtractor;
    MediaImgExtractGL mediaImgExtractGL;
    /**
     * Monitor the decode thread waits on after releasing a frame for rendering; onFrameAvailable
     * notifies it.
     */
    Object lockFrameSync = new Object();
    /**
     * True while a decode thread is looping; read and cleared under the queueTimePoint lock.
     */
    boolean running = false;

    public MediaImgExtractor(String mediapath) {
        this.mediapath = mediapath;
    }

    /**
     * 获取时长（微秒）
     * @return
     */
    public long getDuration() {
        // Opens the extractor on first use and returns 0 when the file cannot be opened or has no
        // video track; the value is in microseconds.
        if (mediaFormat == null && !initExtractor())
            return 0;
        return mediaFormat.getLong(MediaFormat.KEY_DURATION);
    }

    /**
     * 请求指定时间（毫秒）的截图
     */
    public void requestBitmapAt(int timePosition, Callback callback) {

        // The first call builds the queues and the GL renderer; the decoder only appears later, in
        // onVideoSurfaceCreated, so no thread starts here until then.
        if (queueTimePoint == null && !initCodec()) return;

        synchronized (queueTimePoint){
            try {
                // put blocks while the queue already holds 10 entries.
                queueTimePoint.put(timePosition);
                queueCallback.put(callback);
            } catch (Exception e) {
                Logger.e(e);
            }
            // A thread that is already running picks up this entry before it exits, because its
            // exit check takes the same lock.
            if(!running && mediaCodec!=null)
                startDecode();
        }
    }



    private boolean initExtractor(){
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(mediapath);
            int trackCount = mediaExtractor.getTrackCount();
            // Takes the first track whose mime contains video; other video tracks and all audio
            // tracks are ignored.
            for (int index = 0; index < trackCount; index++) {
                MediaFormat format = mediaExtractor.getTrackFormat(index);
                String mime = format.getString("mime").toLowerCase();
                if (mime.contains("video")) {
                    mimeVideo = mime;
                    mediaFormat = format;
                    mediaExtractor.selectTrack(index);
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();;
            // Frees the partly opened extractor so that a later call starts from scratch.
            release();
        }
        return false;
    }


    /**
     * 初始化请求队列与GL渲染
     */
    private boolean initCodec(){
        if (mediaFormat == null && !initExtractor())
            return false;

        queueTimePoint = new ArrayBlockingQueue<>(10);
        queueCallback = new ArrayBlockingQueue<>(10);
        try {
            // The renderer is sized to the track's pixels; the decoder is built from its surface
            // callback once that surface is ready.
            mediaImgExtractGL = new GlRender(mediaFormat.getInteger(MediaFormat.KEY_WIDTH), mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
        } catch (Exception e) {
            Logger.e(e);
            release();
            // Clearing these lets the next requestBitmapAt retry the whole setup.
            queueTimePoint = null;
            queueCallback = null;
            mediaFormat = null;
            return false;
        }
        return true;
    }

    public void startDecode() {
        running = true;
        new Thread() {
            @Override
            public void run() {
                // Repeats decode passes until a pass ends with no position queued; the emptiness
                // check and the clearing of running share the lock requestBitmapAt uses.
                while (true) {
                    doDecodeVideo();
                    synchronized (queueTimePoint) {
                        if (queueTimePoint.size() > 0) {
                            continue;
                        }
                        running = false;
                        return;
                    }
                }
            }
        }.start();
    }

    private void doDecodeVideo(){
        MediaCodec codec = mediaCodec;
        MediaExtractor extractor = mediaExtractor;
        ByteBuffer[] inputBuffers = codec.getInputBuffers();
        // Time of the last input or rendered output; a pass ends once 500 ms go by without either.
        long timePrevious = System.currentTimeMillis();
        boolean isEOS = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        while (true) {
            // 送数据给解码器
            if (!isEOS) {
                // Zero timeout polls without blocking, so input and output alternate in one loop.
                int inIndex = codec.dequeueInputBuffer(0);
                if (inIndex >= 0) {
                    Integer time = queueTimePoint.poll();
                    if (time != null) {
                        // Milliseconds to microseconds, e.g. 1500 becomes 1,500,000. The extractor
                        // lands on a sync sample, which decodes without earlier frames, so one
                        // sample is queued per request.
                        extractor.seekTo(time * 1000, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
                        codec.queueInputBuffer(inIndex, 0, extractor.readSampleData(inputBuffers[inIndex], 0), extractor.getSampleTime(), 0);
                        timePrevious = System.currentTimeMillis();
                    } else {
                        // With no positions left, end of stream is signalled so the decoder drains
                        // the frames it still holds.
                        codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        isEOS = true;
                    }
                }
            }

            //获取解析结果
            int outIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            if (outIndex >= 0) {
                // Empty buffers, such as the end-of-stream marker, are released unrendered, so no
                // callback is used up for them.
                boolean render = bufferInfo.size > 0;
                // 渲染到 GlSurface 视图中,render为true时，onFrameAvailable将被回调
                codec.releaseOutputBuffer(outIndex, render);
                if (render) {
                    // 输出信息OK的情况下timePrevioust要置最新，且要等待视频帧
                    timePrevious = System.currentTimeMillis();
                    // 等待一帧视频的输出（如果500毫秒还未输出则直接下一帧）
                    waitFrameSync(300);
                }
            } else {
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Helper.threadSleep(30);
                }
                // 超时或没有待回调的请求时结束
                if (System.currentTimeMillis() - timePrevious > 500 || queueCallback.size() == 0) {
                    if (isEOS)
                        codec.flush();
                    return;
                }
            }

            // 交替轮询输出与输入
        }

    }

    /**
     * 等待一帧数据输出（解码GL输出完成）
     */
    private void waitFrameSync(int millis){
        try {
            synchronized (lockFrameSync) {
                // Returns when onFrameAvailable notifies or after 500 ms, whichever comes first.
                lockFrameSync.wait(500);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }



    /**
     * Stops and frees the decoder, the extractor and the GL renderer; the queues and the format
     * are kept.
     */
    public void release() {
        if (mediaCodec != null) {
            mediaCodec.stop();
            mediaCodec.release();
        }
        if (mediaExtractor != null)
            mediaExtractor.release();

        if(mediaImgExtractGL!=null) {
            mediaImgExtractGL.release();
            mediaImgExtractGL = null;
        }
        mediaCodec = null;
        mediaExtractor = null;
        Logger.d("MediaDecoderGL released...");
    }


    private class GlRender extends MediaImgExtractGL{

        public GlRender(int pixelWidth, int pixelHeight) {
            super(pixelWidth, pixelHeight);
        }

        @Override
        public void onFrameAvailable(Bitmap bitmap) {
            // Bitmaps go to callbacks in queue order, so pairing relies on frames arriving in the
            // same order as their requests.
            Callback callback = queueCallback.poll();
            if(callback!=null)
                callback.onBitmap(bitmap);
            synchronized (lockFrameSync) {
                lockFrameSync.notify();
            }
        }

        @Override
        public void onVideoSurfaceCreated(Surface videoSurface) {
            try {
                // Decoder for the selected track's mime, rendering into the GL renderer's surface.
                MediaCodec codecNew = MediaCodec.createDecoderByType(mimeVideo);
                codecNew.configure(mediaFormat, videoSurface, null, 0);
                codecNew.start();
                mediaCodec = codecNew;
                // Serves requests that were queued before the decoder existed.
                startDecode();
            } catch (Exception e) {
                Logger.e(e);
            }
        }

    }

    /**
     * Receives the bitmap for one requestBitmapAt call, on the thread that calls onFrameAvailable.
     */
    public interface Callback {
        void onBitmap(Bitmap bitmap);
    }
}
