/*
 * Turns video frames into Bitmaps by rendering a decoder's output offscreen with OpenGL on a
 * dedicated HandlerThread. The constructor starts the thread and posts the size. On that thread an
 * offscreen EGL surface, a FilterRenderer and an external-texture SurfaceTexture are created, and
 * the Surface wrapping the texture is passed to the subclass through onVideoSurfaceCreated for a
 * decoder to render into. Each frame that arrives on the SurfaceTexture posts MSG_VSYNC, whose
 * handler draws the frame, reads it back and passes the Bitmap to onFrameAvailable. release posts
 * MSG_SURFACE_DESTROYED, which frees the GL objects and ends the thread.
 */
package com.widget.video;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Surface;

import com.widget.Logger;
import com.widget.video.opengl.EGLRenderTarget;
import com.widget.video.opengl.FilterRenderer;
import com.widget.video.opengl.GLHelpers;
import com.widget.video.opengl.filter.FilterType;

/**
 * 通过OpenGL离屏渲染，从视频解码Surface中提取帧图像
 */
public abstract class MediaImgExtractGL {
    /**
     * Set on the render thread in onSurfaceAvailable; null until that message has run.
     */
    Surface videoSurface;
    private RenderThread renderThread;

    public MediaImgExtractGL(int width, int height) {
        initRenderThread(width, height);
    }

    private void initRenderThread(int width, int height) {
        renderThread = new RenderThread("FilterPlayerRenderThread");
        renderThread.start();
        // The handler already exists here because RenderThread.start creates it before returning.
        Message msg = Message.obtain();
        msg.what = RenderThread.MSG_SURFACE_AVAILABLE;
        msg.arg1 = width;
        msg.arg2 = height;
        renderThread.handler.sendMessage(msg);
    }

    public void release() {
        sendRendMsg(RenderThread.MSG_SURFACE_DESTROYED);
    }

    /**
     * Does nothing once onSurfaceDestroyed has cleared renderThread, so repeated release calls
     * send no message.
     */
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

        /**
         * The methods here that make GL calls run only from handler messages, on this thread.
         */
        private int videoDecodeTextureId = GLHelpers.NO_TEXTURE;
        private SurfaceTexture videoSurfaceTexture;
        private EGLRenderTarget eglRenderTarget;
        private Handler handler;
        FilterRenderer renderer;
        int width, height;

        public RenderThread(String name) {
            super(name);
            this.eglRenderTarget = new EGLRenderTarget();
        }

        @Override
        public synchronized void start() {
            super.start();
            // getLooper blocks until the new thread's looper exists, so the handler is ready
            // before start returns and messages posted right after are not lost.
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
                            // Accepted but has no effect.
                            break;
                        case MSG_SURFACE_DESTROYED:
                            onSurfaceDestroyed();
                            break;
                    }
                }
            };
        }

        private void onSurfaceAvailable(int width, int height) {
            //create offscreen surface and renderer
            this.width = width;
            this.height = height;
            eglRenderTarget.createBufferSurface(width, height);
            // The viewport matches the offscreen buffer size, so the whole frame is drawn and
            // captured.
            GLES20.glViewport(0, 0, width, height);
            GLHelpers.checkGlError("glViewport");
            GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);

            renderer = new FilterRenderer(FilterType.NONE, false);
            renderer.setOutputSize(width, height);
            // generateVideoDecodeSurface throws IllegalStateException unless eglRenderTarget
            // reports a valid context at this point; onVideoSurfaceCreated then runs on the render
            // thread.
            videoSurface = generateVideoDecodeSurface();
            onVideoSurfaceCreated(videoSurface);
        }

        private Surface generateVideoDecodeSurface() {
            if (!eglRenderTarget.hasValidContext()) {
                throw new IllegalStateException("Cannot get video decode surface without GL context");
            }
            videoDecodeTextureId = GLHelpers.generateExternalTexture();
            videoSurfaceTexture = new SurfaceTexture(videoDecodeTextureId);
            videoSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    // Posting instead of drawing here moves the texture update and draw onto the
                    // render thread's handler.
                    handler.sendEmptyMessage(MSG_VSYNC);
                }
            });
            return new Surface(videoSurfaceTexture);
        }

        private void onVSync() {
            if (!eglRenderTarget.hasValidContext()) {
                return;
            }
            eglRenderTarget.makeCurrent();
            // updateTexImage latches the newest decoded frame into the external texture and needs
            // the context current, so makeCurrent comes first.
            videoSurfaceTexture.updateTexImage();

            // draw to texture
            renderer.onDrawFrame(videoDecodeTextureId);
            // Reads back the drawn frame at the stored width and height; the Bitmap reaches the
            // subclass on the render thread before swapBuffers.
            Bitmap bitmap = GLHelpers.capture(width, height);
            onFrameAvailable(bitmap);
            eglRenderTarget.swapBuffers();
        }

        private void onSurfaceDestroyed() {
            if (videoDecodeTextureId != GLHelpers.NO_TEXTURE) {
                int[] textures = {videoDecodeTextureId};
                GLES20.glDeleteTextures(1, textures, 0);
                videoDecodeTextureId = GLHelpers.NO_TEXTURE;
            }
            if (videoSurfaceTexture != null) {
                videoSurfaceTexture.release();
                videoSurfaceTexture = null;
            }

            eglRenderTarget.release();
            renderer.release();
            // quitSafely lets messages already queued run before the looper stops.
            quitSafely();
            renderThread = null;
            Logger.d("MediaImgExtractGL  destroyed.");
        }
    }

    /**
     * 提取到图片
     */
    public abstract void onFrameAvailable(Bitmap bitmap);

    /**
     * surface 创建
     */
    public abstract void onVideoSurfaceCreated(Surface videoSurface);
}
