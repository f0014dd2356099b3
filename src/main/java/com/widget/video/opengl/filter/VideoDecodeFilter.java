/*
 * Plays a video through a GL filter off screen and hands each filtered frame to a listener as a
 * Bitmap. start() launches a HandlerThread whose messages drive all the GL work. On
 * surface-available, it creates a buffer surface at the decoder's size and builds a
 * FilterRenderer. It then gives MediaDecoderAsynGL a Surface backed by an external-texture
 * SurfaceTexture. Each frame the SurfaceTexture reports posts a vsync message, which updates the
 * texture, draws through the filter, captures the pixels and swaps. Decode end and release() are
 * forwarded as messages, and any sent before start() are dropped because renderThread is still
 * null.
 */
package com.widget.video.opengl.filter;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.widget.Logger;
import com.widget.video.MediaDecoderAsynGL;
import com.widget.video.opengl.EGLRenderTarget;
import com.widget.video.opengl.FilterRenderer;
import com.widget.video.opengl.GLHelpers;

/**
 * 播放指定滤镜的资源
 */
public class VideoDecodeFilter implements MediaDecoderAsynGL.Callback {
    Filter filter;
    MediaDecoderAsynGL mediaDecoderGL;
    private RenderThread renderThread;
    private OnFrameListener frameListener;

    public VideoDecodeFilter(String video, Filter filter) {
        this.filter = filter;
        // A null filter becomes NoneFilter(false), so the renderer always receives a filter.
        if (filter == null) this.filter = new NoneFilter(false);
        this.mediaDecoderGL = new MediaDecoderAsynGL(video, this);
    }

    public void start() {
        // The decoder's width and height are read once here, and they fix the offscreen surface
        // and capture size for the whole playback.
        initRenderThread(mediaDecoderGL.getWidth(), mediaDecoderGL.getHeight());
    }

    private void initRenderThread(int width, int height) {
        this.renderThread = new RenderThread("FilterPlayerRenderThread");
        this.renderThread.start();
        Message msg = Message.obtain();
        msg.what = RenderThread.MSG_SURFACE_AVAILABLE;
        msg.arg1 = width;
        msg.arg2 = height;
        // The size travels in arg1 and arg2. The handler is usable here because
        // RenderThread.start() built it before returning.
        this.renderThread.handler.sendMessage(msg);
    }

    @Override
    public boolean isBusyRender() {
        return false;
    }

    public VideoDecodeFilter setFrameListener(OnFrameListener frameListener) {
        this.frameListener = frameListener;
        return this;
    }

    @Override
    public void onDecodeOver() {
        sendRendMsg(RenderThread.MSG_FRAME_END);
    }

    /**
     * Teardown runs asynchronously on the render thread. It does nothing if start() was never
     * called or a previous teardown already cleared renderThread.
     */
    public void release() {
        sendRendMsg(RenderThread.MSG_SURFACE_DESTROYED);
    }

    private void sendRendMsg(int msg) {
        if (renderThread != null) {
            renderThread.handler.sendEmptyMessage(msg);
        }
    }

    private class RenderThread extends HandlerThread {
        private static final int MSG_SURFACE_AVAILABLE = 1;
        private static final int MSG_VSYNC = 2;
        private static final int MSG_FRAME_END = 3;
        private static final int MSG_SURFACE_DESTROYED = 4;
        FilterRenderer renderer;
        int width, height;
        private Handler handler;
        private EGLRenderTarget
                eglRenderTarget = new EGLRenderTarget();
        private int videoDecodeTextureId = GLHelpers.NO_TEXTURE;
        private SurfaceTexture videoSurfaceTexture;

        public RenderThread(String name) {
            super(name);
        }

        @Override
        public synchronized void start() {
            // getLooper() blocks until the new thread's looper is prepared, so the handler exists
            // by the time start() returns to initRenderThread.
            super.start();
            this.handler = new Handler(this.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_SURFACE_AVAILABLE:
                            onSurfaceAvailable(msg.arg1, msg.arg2);
                            // Draws once immediately after setup, before any frame-available
                            // callback has arrived.
                            onVSync();
                            break;
                        case MSG_VSYNC:
                            onVSync();
                            break;
                        case MSG_FRAME_END:
                            if (frameListener != null) {
                                frameListener.onFrameEnd();
                            }
                            break;
                        case MSG_SURFACE_DESTROYED:
                            onSurfaceDestroyed();
                            break;
                    }
                }
            };
        }

        private void onSurfaceAvailable(int width, int height) {
            this.width = width;
            this.height = height;
            // The buffer surface must come first, since generateVideoDecodeSurface throws when
            // there is no valid context.
            eglRenderTarget.createBufferSurface(width, height);
            GLES20.glViewport(0, 0, width, height);
            GLHelpers.checkGlError("glViewport");
            GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);

            this.renderer = new FilterRenderer(filter, false);
            this.renderer.setOutputSize(width, height);
            Surface surface = generateVideoDecodeSurface();
            // Decoding starts only after the output Surface exists, so every decoded frame is
            // delivered into the external texture.
            VideoDecodeFilter.this.mediaDecoderGL.startDecode(surface);
        }

        private Surface generateVideoDecodeSurface() {
            if (!eglRenderTarget.hasValidContext()) {
                throw new IllegalStateException("Cannot get video decode surface without GL context");
            }

            // create an external texture for decoded raw video frames
            // 先产生一个id，用来绑定我们的SurfaceTexture
            videoDecodeTextureId = GLHelpers.generateExternalTexture();

            videoSurfaceTexture = new SurfaceTexture(videoDecodeTextureId);
            // The callback may arrive on another thread. Posting MSG_VSYNC moves the texture
            // update and draw onto this thread, which owns the context.
            videoSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    handler.sendEmptyMessage(MSG_VSYNC);
                }
            });
            return new Surface(videoSurfaceTexture);
        }

        private void onVSync() {
            // Skips all drawing and listener callbacks while the render target reports no valid
            // context.
            if (eglRenderTarget.hasValidContext()) {
                eglRenderTarget.makeCurrent();
                // Latches the newest decoded frame into videoDecodeTextureId; it must be called on
                // the thread whose context is current.
                videoSurfaceTexture.updateTexImage();

                renderer.onDrawFrame(videoDecodeTextureId);

                if (frameListener != null) {
                    // Capture happens before swapBuffers, so it reads the frame just drawn at the
                    // stored width and height.
                    frameListener.onFrameAvailable(GLHelpers.capture(this.width, this.height));
                }

                eglRenderTarget.swapBuffers();
            }
        }

        /**
         * Deletes the texture and SurfaceTexture before releasing the EGL target, while the
         * context still exists. quitSafely lets already-queued messages finish, and nulling
         * renderThread turns later sendRendMsg calls into no-ops.
         */
        private void onSurfaceDestroyed() {
            if (videoDecodeTextureId != GLHelpers.NO_TEXTURE) {
                int[] textures = new int[]{videoDecodeTextureId};
                GLES20.glDeleteTextures(1, textures, 0);
                videoDecodeTextureId = GLHelpers.NO_TEXTURE;
            }
            if (videoSurfaceTexture != null) {
                videoSurfaceTexture.release();
                videoSurfaceTexture = null;
            }

            eglRenderTarget.release();

            this.renderer.release();
            this.quitSafely();
            VideoDecodeFilter.this.renderThread = null;

            Logger.d("VideoDecodeFilter  destroyed.");
        }
    }


    /**
     * Both callbacks are invoked on the render thread, not on the caller's thread.
     */
    public interface OnFrameListener {
        void onFrameAvailable(Bitmap bitmap);

        void onFrameEnd();
    }
}
