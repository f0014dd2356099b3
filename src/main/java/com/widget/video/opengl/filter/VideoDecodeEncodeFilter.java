/*
 * Renders an edited video into a new file. A decoder feeds frames through a GL filter and subtitle
 * plus logo or affix overlays into an encoder's input surface, while a separate thread copies a
 * prepared audio track into the same muxer. All GL work runs on a private HandlerThread driven by
 * messages: start() queues the surface setup, and after that each decoded frame triggers one draw,
 * one encoder offer and one request for the next frame. The video end and the audio end may arrive
 * in either order, and the video track is closed only once both are seen. release() can interrupt
 * at any stage through the shared requestStop flag.
 */
package com.widget.video.opengl.filter;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaMuxer;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.widget.Logger;
import com.widget.ViewHelper;
import com.widget.util.Helper;
import com.widget.video.AudioMan;
import com.widget.video.MediaDecoderGL;
import com.widget.video.MediaEncoderGL;
import com.widget.video.MediaExtractorBox;
import com.widget.video.OnCompleteListener;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.MovAffixTexture;
import com.widget.video.editor.ZimuTexture;
import com.widget.video.opengl.EGLRenderTarget;
import com.widget.video.opengl.FilterRenderer;
import com.widget.video.opengl.GLHelpers;
import com.widget.video.opengl.LogoTexture;

import java.nio.ByteBuffer;

public class VideoDecodeEncodeFilter {
    private RenderThread renderThread;
    FilterType filterType = FilterType.NONE;
    /**
     * Output size passed to the encoder and used as the GL viewport; the constructor lowers it for
     * small screens.
     */
    int widthOutput = 1920, heightOutput = 1080;
    EditorScheme editorScheme;
    MediaDecoderGL mediaDecoderGL;
    MediaEncoderGL mediaEncoderGL;

    ZimuTexture zimuTexture;
    LogoTexture logoTexture;
    MovAffixTexture movAffixTexture;

    /**
     * The encoder must exist before start(), because onSurfaceAvailable draws into its codec
     * surface and the audio thread writes to its muxer. Example: a device with ViewHelper.Width of
     * 720 gets 1280x720 output, while one with 1080 keeps 1920x1080. The audio track format is
     * taken from the decoder's source so the muxer can add a matching track.
     */
    public VideoDecodeEncodeFilter(EditorScheme editorScheme, final String outputPath) {
        if (ViewHelper.Width < 1000) {
            widthOutput = 1280;
            heightOutput = 720;
        }
        if (editorScheme.filterType != null)
            filterType = editorScheme.filterType;
        this.editorScheme = editorScheme;
        mediaDecoderGL = new MediaDecoderGL(editorScheme);
        mediaEncoderGL = new MediaEncoderGL();
        mediaEncoderGL.createVideoCodec(widthOutput, heightOutput);
        mediaEncoderGL.setOutputPath(outputPath);
        mediaEncoderGL.setAudioMuxer(mediaDecoderGL.getFormatAudio());
    }

    /**
     * The render thread is created first, so MSG_AUDIO_END from the audio thread has a handler to
     * reach. The audio thread itself waits until the muxer has started.
     */
    public void start() {
        initRenderThread(widthOutput, heightOutput);
        new Thread() {
            @Override
            public void run() {
                AudioMan audioMan = new AudioMan(editorScheme);
                // This runs on the background thread, so audio preparation blocks only this thread
                // and never the rendering; the returned path is then opened as the source to copy.
                String audioPath = audioMan.start();
                // Sent only when the whole audio copy succeeded.
                if (copyAudioToFinalMuxer(audioPath))
                    sendRendMsg(RenderThread.MSG_AUDIO_END);
                else
                    Logger.e("copyAudiotoFinalMuxer() err.");
            }
        }.start();
    }


    /**
     * The handler exists as soon as start() returns, because RenderThread.start() creates it.
     */
    private void initRenderThread(int outWidth, int outHeight) {
        renderThread = new RenderThread("FilterPlayerRenderThread");
        renderThread.start();
        Message msg = Message.obtain();
        msg.what = RenderThread.MSG_SURFACE_AVAILABLE;
        msg.arg1 = outWidth;
        msg.arg2 = outHeight;
        renderThread.handler.sendMessage(msg);
    }

    public int getProgress() {
        return mediaDecoderGL.getProgress();
    }

    public void setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.mediaEncoderGL.setOnCompleteListener(onCompleteListener);
    }


    /**
     * Set by release() and read on both the audio thread and the render thread. It ends the audio
     * thread's wait for the muxer and decides whether onSurfaceDestroyed also releases the
     * encoder.
     */
    boolean requestStop;

    /**
     * Once the render thread exists, the encoder is released there after the GL teardown, so no
     * frame is drawn into a released encoder; before that it is released on the caller's thread.
     */
    public void release() {
        requestStop = true;
        if (renderThread != null)
            sendRendMsg(RenderThread.MSG_SURFACE_DESTROYED);
        else
            mediaEncoderGL.release();
    }

    /**
     * Drops the message silently when no render thread exists, which is also the case after
     * onSurfaceDestroyed has cleared the field.
     */
    private void sendRendMsg(int msg_what) {
        if (renderThread != null)
            renderThread.handler.sendEmptyMessage(msg_what);
    }

    // audio
    private boolean copyAudioToFinalMuxer(String audioPath) {
        MediaExtractorBox mediaExtractorBox = new MediaExtractorBox(audioPath);
        if (!mediaExtractorBox.init())
            return false;
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4096 * 5);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        bufferInfo.offset = 0;

        MediaMuxer mediaMuxer = mediaEncoderGL.getMediaMuxer();
        int mediaMuxerTrack = mediaEncoderGL.getMuxTrackAudio();
        MediaExtractor extractor = mediaExtractorBox.mediaExtractor;
        extractor.selectTrack(mediaExtractorBox.trackAudio);

        // Samples can be written only after the muxer has started. The loop polls every 200 ms and
        // checks requestStop after each sleep, so release() ends the wait within about one
        // interval.
        while (!mediaEncoderGL.isMuxerStart()) {
            Helper.threadSleep(200);
            if (requestStop)
                return false;
        }
        while (true) {
            int readSampleCount = extractor.readSampleData(byteBuffer, 0);
            // A negative count means no samples remain in the selected track.
            if (readSampleCount < 0) {
                break;
            } else {
                bufferInfo.size = readSampleCount;
                bufferInfo.presentationTimeUs = extractor.getSampleTime();
                mediaMuxer.writeSampleData(mediaMuxerTrack, byteBuffer, bufferInfo);
                extractor.advance();
            }
        }
        mediaExtractorBox.release();
        return true;
    }


    /**
     * Owns the EGL context and the GL objects created here. The handler cases run one at a time on
     * this thread's looper, so the flags below are touched only from this thread.
     */
    private class RenderThread extends HandlerThread {
        private final static int MSG_FRAME_END = 3, MSG_FRAME_SWITCH = 4, MSG_SURFACE_DESTROYED = 5, MSG_AUDIO_END = 6;


        private final static int MSG_SURFACE_AVAILABLE = 1;
        private final static int MSG_VSYNC = 2;

        private Handler handler;
        private SurfaceTexture videoSurfaceTexture;
        private int videoDecodeTextureId = GLHelpers.NO_TEXTURE;
        private EGLRenderTarget eglRenderTarget;
        FilterRenderer renderer;
        int width, height;
        /**
         * firstVSYNC gates the one-time height factor setup. isProgramSwitched records that the
         * overlays changed the active GL program, so the filter's program must be bound again
         * before the next draw.
         */
        boolean firstVSYNC = true, isProgramSwitched = true;
        boolean isAudioEnded = false;
        boolean isVideoEnded = false;

        public RenderThread(String name) {
            super(name);
            eglRenderTarget = new EGLRenderTarget();
        }

        @Override
        public synchronized void start() {
            super.start();
            // Created right after super.start() so that getLooper() returns the started thread's
            // looper; the outer class uses handler as soon as start() returns.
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
                        // Whichever end arrives second closes the encoder's video track and
                        // schedules the teardown 300 ms later.
                        case MSG_FRAME_END:
                            isVideoEnded = true;
                            if (isAudioEnded) {
                                sendEmptyMessageDelayed(MSG_SURFACE_DESTROYED, 300);
                                mediaEncoderGL.tryCloseVideo();
                            }
                            break;
                        case MSG_AUDIO_END:
                            Logger.d("audio end");
                            isAudioEnded = true;
                            if (isVideoEnded) {
                                sendEmptyMessageDelayed(MSG_SURFACE_DESTROYED, 300);
                                mediaEncoderGL.tryCloseVideo();
                            }
                            break;
                        // Moves to the next clip and loads that clip's subtitles. It also drops
                        // the affix overlay, so later clips show the logo in its place.
                        case MSG_FRAME_SWITCH:
                            mediaDecoderGL.switchNext();
                            int movIndex = mediaDecoderGL.getMediaIndex();
                            zimuTexture.set(editorScheme.getZimu(movIndex));
                            if (movAffixTexture != null) {
                                movAffixTexture.release();
                                movAffixTexture = null;
                            }
                            break;
                        case MSG_SURFACE_DESTROYED:
                            onSurfaceDestroyed();
                            break;
                    }
                }
            };
        }

        /**
         * Binds the EGL surface to the encoder's input surface, so each swapBuffers becomes one
         * encoder frame. The overlays are set up with the first clip's subtitles, and then the
         * decoder surface is created in this context. The encoder is started before decoding
         * begins.
         */
        private void onSurfaceAvailable(final int width, final int height) {
            this.width = width;
            this.height = height;
            eglRenderTarget.createRenderSurface(mediaEncoderGL.getCodecSurface());

            GLES20.glViewport(0, 0, width, height);
            GLHelpers.checkGlError("glViewport");
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            // Blending by source alpha lets the subtitle, logo and affix overlays be composed over
            // the filtered video.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            renderer = new FilterRenderer(filterType, false);
            renderer.setOutputSize(width, height);
            renderer.getFilterNow().adjust(editorScheme.filterParm);

            zimuTexture = new ZimuTexture(width, height);
            zimuTexture.set(editorScheme.getZimu(0));

            logoTexture = new LogoTexture();
            logoTexture.init(width, height);

            if (editorScheme.movAffix != null)
                movAffixTexture = new MovAffixTexture(editorScheme.movAffix.getDraw());

            Surface surface = generateVideoDecodeSurface();
            mediaEncoderGL.startVideoCodec();
            mediaDecoderGL.startDecode(surface);
        }

        private Surface generateVideoDecodeSurface() {
            if (!eglRenderTarget.hasValidContext()) {
                throw new IllegalStateException("Cannot get video decode surface without GL context");
            }

            // An external texture receives the decoder output. Each new frame posts MSG_VSYNC, so
            // drawing is paced by decoding and not by the display.
            videoDecodeTextureId = GLHelpers.generateExternalTexture();
            videoSurfaceTexture = new SurfaceTexture(videoDecodeTextureId);
            videoSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    handler.sendEmptyMessage(MSG_VSYNC);
                }
            });
            return new Surface(videoSurfaceTexture);
        }


        /**
         * Last presentation time handed to EGL, in microseconds; it keeps the timestamps strictly
         * increasing.
         */
        long lastTimeUs;

        private void onVSync() {
            if (!eglRenderTarget.hasValidContext()) {
                return;
            }

            // The height factor is read only once, on the first decoded frame. A value of 1 or
            // more leaves the texture coordinates unchanged.
            if (firstVSYNC) {
                float heightFactor = mediaDecoderGL.getHeightFactor();
                if (heightFactor < 1f)
                    renderer.getFilterNow().setTextureCoordFactor(heightFactor);
                firstVSYNC = false;
            }

            eglRenderTarget.makeCurrent();


            // Latches the newest decoded frame into the external texture, which requires the
            // context to be current first.
            videoSurfaceTexture.updateTexImage();

            if (isProgramSwitched) {
                renderer.useProgram();
                isProgramSwitched = false;
            }

            renderer.onDrawFrame(videoDecodeTextureId);

            // The overlays are timed by getUnitPosition divided by 1000, while the encoder
            // timestamp below comes from getPosition.
            int ms = (int) (mediaDecoderGL.getUnitPosition() / 1000L);

            if (zimuTexture.draw(ms))
                zimuTexture.useProgram();

            if (movAffixTexture != null)
                movAffixTexture.draw(ms);
            else
                logoTexture.draw();

            // The overlays bound their own programs, so the filter program has to be rebound on
            // the next frame.
            isProgramSwitched = true;

            long timeCurrent = mediaDecoderGL.getPosition() * 1000L;//ms->us

            // Example: if lastTimeUs is 40000 and the position yields 33000, the frame is stamped
            // 40001, so timestamps never go backwards or repeat.
            if (timeCurrent < lastTimeUs)
                timeCurrent = lastTimeUs + 1;
            lastTimeUs = timeCurrent;


            eglRenderTarget.setPresentationTime(timeCurrent);
            eglRenderTarget.swapBuffers();

            // Runs after swapBuffers, once this frame has been submitted to the encoder surface.
            mediaEncoderGL.offerVideo();

            // The next frame is requested only after the current one has been drawn. Any status
            // other than continue or end is treated as a clip switch.
            int decodeStatus = mediaDecoderGL.readFrame();
            if (decodeStatus != MediaDecoderGL.FRAME_RET_CONTINUE) {
                handler.sendEmptyMessage(decodeStatus == MediaDecoderGL.FRAME_RET_END ? MSG_FRAME_END : MSG_FRAME_SWITCH);
            }

        }

        /**
         * The texture id and null checks allow this to run more than once.
         */
        private void onSurfaceDestroyed() {
            if (videoDecodeTextureId != GLHelpers.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, new int[]{videoDecodeTextureId}, 0);
                videoDecodeTextureId = GLHelpers.NO_TEXTURE;
            }
            if (videoSurfaceTexture != null) {
                videoSurfaceTexture.release();
                videoSurfaceTexture = null;
            }
            if (logoTexture != null) {
                logoTexture.release();
                logoTexture = null;
            }
            if (zimuTexture != null) {
                zimuTexture.release();
                zimuTexture = null;
            }
            // Only the first call tears down GL and quits the looper. Clearing the outer field
            // also makes sendRendMsg drop any later messages.
            if (renderThread != null) {
                GLES20.glDisable(GLES20.GL_BLEND);
                eglRenderTarget.release();
                renderer.release();
                quitSafely();
                renderThread = null;
            }
            mediaDecoderGL.release();
            // Only a release() call makes this path release the encoder; the normal end relies on
            // tryCloseVideo instead.
            if (requestStop)
                mediaEncoderGL.release();

            Logger.d("VideoDecodeEncodeFilter  destroyed.");
        }
    }
}
