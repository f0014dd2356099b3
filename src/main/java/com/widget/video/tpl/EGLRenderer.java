/*
 * Renders a video template offline into an encoded file on its own looper thread, one frame per
 * message, with no display involved. start() builds the handler, sets up audio, then queues a
 * surface-setup message followed by the first frame message. Each frame message draws the next
 * template frame into the encoder's input surface and queues the next one, until the reader runs
 * out of frames. The video side and the audio side each set an end flag, and whichever finishes
 * second asks the encoder to close. close() queues teardown on the same thread, so it runs after
 * any messages already waiting.
 */
package com.widget.video.tpl;

import android.media.MediaFormat;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.widget.Logger;
import com.widget.util.Helper;
import com.widget.video.MediaEncoderGL;
import com.widget.video.MediaExtractorBox;
import com.widget.video.OnCompleteListener;
import com.widget.video.opengl.EGLRenderTarget;
import com.widget.video.opengl.GLHelpers;

//渲染
public class EGLRenderer extends HandlerThread {

    private static final int MSG_SURFACE_AVAILABLE = 1;
    private static final int MSG_VSYNC = 2;
    private static final int MSG_FRAME_END = 3;
    private static final int MSG_SURFACE_DESTROYED = 5;
    private static final int MSG_AUDIO_END = 6;
    public TplReader tplReader;
    private EGLRenderTarget eglRenderTarget;
    private MediaEncoderGL mediaEncoderGL;
    private Handler handler;
    private TplCodecAudioPlayer tplCodecAudioPlayer;
    /**
     * Copied once from the reader. getProgress divides by it.
     */
    private final int frameCount;
    /**
     * Counts only frames actually drawn and sent to the encoder, so it never counts the
     * end-of-frames pass.
     */
    private int curFrameIndex;
    private TplFrame tplFrame;
    private boolean isReleased;
    private boolean isSurfaceCreated;
    /**
     * True only on the model-video audio path, where onVSync drives the audio player once per
     * drawn frame.
     */
    private boolean isExistAudioPlayer;
    /**
     * Set on the render thread and also by the MSG_AUDIO_END path. It starts true when the audio
     * track can't be opened, so the video end alone then closes the encoder.
     */
    boolean isAudioEnded = false;
    boolean isVideoEnded = false;

    public EGLRenderer(TplReader tplReader, String outputPath) {
        super("TplEglRennder");
        this.tplReader = tplReader;
        frameCount = this.tplReader.frames;
        eglRenderTarget = new EGLRenderTarget();
        //初始化编码器
        mediaEncoderGL = new MediaEncoderGL();
        mediaEncoderGL.createVideoCodec(tplReader.w, tplReader.h);
        mediaEncoderGL.setOutputPath(outputPath);
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mediaEncoderGL.setOnCompleteListener(listener);
    }

    public int getProgress() {
        // Integer percentage, for example 45 drawn of 150 frames gives 4500 / 150 = 30.
        return curFrameIndex * 100 / frameCount;
    }

    public void close() {
        // Teardown is queued to the render thread so the GL and encoder release runs where the
        // drawing happened. With no handler, either start() never ran or release already happened;
        // release() returns early in the second case.
        if (handler != null)
            handler.sendEmptyMessage(MSG_SURFACE_DESTROYED);
        else release();
    }

    /**
     * 含模型视频时通过音频播放器编码音频，否则直接把底视频的音轨拷贝到muxer
     */
    private void startAudioWrok() {
        // Two audio paths. With a model video, the audio is re-encoded through a
        // TplCodecAudioPlayer that follows frame times. Otherwise the base video's audio track is
        // copied straight into the muxer on a worker thread.
        final String baseVideoPath = tplReader.getBaseVideoPath();
        final MediaExtractorBox boxAudio = new MediaExtractorBox(baseVideoPath);
        if (boxAudio.init()) {
            if (tplReader.isContainModelvideo()) {
                // The encoder's audio codec uses the sample rate and channel count read from the
                // base video's audio format.
                mediaEncoderGL.setAudioCodec(boxAudio.formatAudio.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        boxAudio.formatAudio.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
                tplCodecAudioPlayer = new TplCodecAudioPlayer(baseVideoPath);
                tplCodecAudioPlayer.setMediaEncoder(mediaEncoderGL);
                isExistAudioPlayer = true;
            } else {
                mediaEncoderGL.setAudioMuxer(boxAudio.formatAudio);
                // Captured now because the worker outlives any later change to the handler field,
                // so start() must assign handler before calling this method.
                final Handler audioHandler = handler;
                Thread t = new Thread() {
                    @Override
                    public void run() {
                        int i = 0;
                        // Waits up to 10 × 200 ms, about 2 s, for the muxer to start, then tries
                        // the copy anyway.
                        while (!mediaEncoderGL.isMuxerStart() && i < 10) {
                            Helper.threadSleep(200);
                            i++;
                        }
                        if (i >= 10) Logger.e("wait MediaEncoderGL  muxer ready timeout.");
                        if (mediaEncoderGL.copyAudioIn(boxAudio)) {
                            // MSG_AUDIO_END is posted on success and on failure alike, so a failed
                            // copy still lets the encoder close once video ends.
                            audioHandler.sendEmptyMessage(MSG_AUDIO_END);
                        } else {
                            Logger.e("copyAudiotoFinalMuxer() err.");
                            audioHandler.sendEmptyMessage(MSG_AUDIO_END);
                        }
                        boxAudio.release();
                    }
                };
                t.start();
            }
        } else {
            isAudioEnded = true;
            Logger.e("when copy audio to muxer ,init audio media fail.");
        }
    }

    @Override
    public synchronized void start() {
        super.start();
        // getLooper() blocks until the started thread has its looper, so the handler is bound to
        // this renderer's thread.
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SURFACE_AVAILABLE:
                        onSurfaceAvailable(msg.arg1, msg.arg2);
                        break;
                    case MSG_VSYNC:
                        onVSync();
                        break;
                    case MSG_FRAME_END:
                        // When video runs out, the audio player (if any) is ended with it. On the
                        // copy path, closing waits for MSG_AUDIO_END unless audio already ended.
                        tplFrame.printUnusualInfo();
                        isVideoEnded = true;
                        if (tplCodecAudioPlayer != null) {
                            isAudioEnded = true;
                            tplCodecAudioPlayer.signalEndEncode();
                        }
                        if (isAudioEnded) mediaEncoderGL.tryCloseVideo();
                        break;
                    case MSG_SURFACE_DESTROYED:
                        onSurfaceDestroyed();
                        break;
                    case MSG_AUDIO_END:
                        Logger.d("audio end");
                        isAudioEnded = true;
                        if (isVideoEnded) mediaEncoderGL.tryCloseVideo();
                        break;
                }
            }
        };
        // Must follow the handler assignment, since the copy thread posts MSG_AUDIO_END through
        // it.
        startAudioWrok();
        Message m = Message.obtain();
        m.what = MSG_SURFACE_AVAILABLE;
        m.arg1 = tplReader.w;
        m.arg2 = tplReader.h;
        // Surface setup is queued before the first frame on the same queue, so the EGL surface and
        // TplFrame exist before onVSync runs.
        handler.sendMessage(m);
        handler.sendEmptyMessage(MSG_VSYNC);
    }

    private void onSurfaceAvailable(int w, int h) {
        // Rejects a zero width or height. The product is zero if either one is.
        if (w * h == 0) {
            throw new IllegalArgumentException("render surface dimension illegal");
        } else {
            // The EGL window surface wraps the encoder's input surface, so each swapBuffers hands
            // one rendered frame to the video codec.
            eglRenderTarget.createRenderSurface(mediaEncoderGL.getCodecSurface());
            GLES20.glViewport(0, 0, w, h);
            GLHelpers.checkGlError("glViewport");
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            // Alpha blending lets the stacked layers of a frame composite over each other.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            tplFrame = new TplFrame(tplReader.getBoxes());
            if (tplCodecAudioPlayer != null) tplFrame.setAudioPlayer(tplCodecAudioPlayer);
            mediaEncoderGL.startVideoCodec();
        }
    }

    private void onVSync() {
        // Frame messages still queued after release, which quitSafely still delivers, return here
        // without touching freed objects.
        if (isReleased) return;
        eglRenderTarget.makeCurrent();
        if (tplReader.GetNextFrame(tplFrame) == false) {
            handler.sendEmptyMessage(MSG_FRAME_END);
        } else {
            // Audio is advanced to the frame's time before drawing, keeping the audio player in
            // step with rendered frames.
            if (isExistAudioPlayer) tplCodecAudioPlayer.play(tplFrame.frameTimeUs);
            tplFrame.draw();
            // The multiplication by the long 1000L makes it long arithmetic, so large positions
            // don't overflow int.
            eglRenderTarget.setPresentationTime(tplFrame.getTimePosition() * 1000L);
            eglRenderTarget.swapBuffers();//surface将于此刻换出一帧
            mediaEncoderGL.offerVideo();//input surface due
            // The next frame is queued as soon as this one is submitted, so rendering runs as fast
            // as the thread and the encoder allow.
            handler.sendEmptyMessage(MSG_VSYNC);//可以接着画下一帧了
            curFrameIndex++;
        }
    }

    private void onSurfaceDestroyed() {
        release();
        if (isSurfaceCreated) {
            GLES20.glDisable(GLES20.GL_BLEND);
            isSurfaceCreated = false;
        }
        Logger.d("ERLRenderer for tmplate  destroyed.");
    }

    private void release() {
        // Guarded so release runs once, whether it arrives from close() directly or through
        // MSG_SURFACE_DESTROYED.
        if (isReleased) return;
        if (tplFrame != null) tplFrame.release();
        if (tplCodecAudioPlayer != null) {
            tplCodecAudioPlayer.release();
            tplCodecAudioPlayer = null;
        }
        mediaEncoderGL.release();
        eglRenderTarget.release();
        // Stops the looper after already-due messages are handled. Nulling handler makes a later
        // close() fall through to the early return in release().
        quitSafely();
        handler = null;
        isReleased = true;
    }
}
