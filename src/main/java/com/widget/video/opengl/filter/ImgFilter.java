/*
 * Runs filters over still Bitmaps off the caller's thread. A HandlerThread owns an EGL buffer
 * surface, uploads the latest frame to a texture, draws it through a FilterRenderer and hands a
 * captured Bitmap to the callback. The thread starts only when setFilter is given a type different
 * from the current one, and release tears it down. All GL work happens on that thread through
 * queued messages handled in the order sent; sendRendMsg drops messages while no thread exists.
 */
package com.widget.video.opengl.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.widget.Logger;
import com.widget.video.opengl.EGLRenderTarget;
import com.widget.video.opengl.FilterRenderer;
import com.widget.video.opengl.GLHelpers;

public class ImgFilter {
    /**
     * With this set, frames are drawn only on request: after a new frame, a filter change or
     * surface creation. No periodic render message is posted anywhere here.
     */
    static final boolean RENDER_WHEN_DIRTY = true;

    private Bitmap bmpframe;
    private RenderThread renderThread;
    private FilterType filterType = FilterType.NONE;
    private Callback callback;
    private int width;
    private int height;

    public ImgFilter(int outputWidth, int outputHeight) {
        width = outputWidth;
        height = outputHeight;
    }

    /**
     * Setting the current type again does nothing, so while the type is still the initial NONE the
     * thread does not start until some other type arrives. Once the thread is running, the change
     * is queued ahead of the render request, so the new filter draws the next frame.
     */
    public void setFilter(FilterType type) {
        if (type == filterType) {
            return;
        }
        filterType = type;
        if (isRendering()) {
           sendRendMsg(RenderThread.MSG_FILTER_CHAGNE);
            if (RENDER_WHEN_DIRTY) {
                requestRender();
            }
        } else {
            initRenderThread(width, height);
        }
    }

    public FilterType getFilterType() {
        return filterType;
    }

    /**
     * Before the render thread exists the render request is dropped, but the bitmap is kept and
     * drawn by the first frame after surface creation.
     */
    public void setFrame(Bitmap bmp) {
        bmpframe = bmp;
        if (RENDER_WHEN_DIRTY) {
            requestRender();
        }
    }

    public void setFiltedCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isRendering() {
        return renderThread != null;
    }

    public void requestRender() {
        sendRendMsg(RenderThread.MSG_VSYNC);
    }

    private void initRenderThread(int width, int height) {
        //启动渲染线程
        renderThread = new RenderThread("FilterPlayerRenderThread");
        renderThread.start();
        //启动完成后，开启VSYNC
        Message message = Message.obtain();
        message.what = RenderThread.MSG_SURFACE_AVAILABLE;
        message.arg1 = width;
        message.arg2 = height;
        renderThread.handler.sendMessage(message);
    }

    public void release() {
        if (isRendering()) {
            sendRendMsg(RenderThread.MSG_SURFACE_DESTROYED);
        }
    }

    public void sendRendMsg(int what) {
        if (renderThread != null) {
            renderThread.handler.sendEmptyMessage(what);
        }
    }

    public interface Callback {
        void onCall(Bitmap bmp);
    }

    private class RenderThread extends HandlerThread {
        /**
         * msg: onSurfaceAvailable
         */
        private static final int MSG_SURFACE_AVAILABLE = 1;

        /**
         * msg: onVsync
         */
        private static final int MSG_VSYNC = 2;

        /**
         * msg: onSurfaceDestroyed
         */
        private static final int MSG_SURFACE_DESTROYED = 4;

        /**
         * msg: FilterChage
         */
        private static final int MSG_FILTER_CHAGNE = 5;
        private EGLRenderTarget eglRenderTarget;
        //action handler
        private Handler handler;
        //视频解码Surface
        private int videoDecodeTextureId = GLHelpers.NO_TEXTURE;
        //滤镜处理对象
        FilterRenderer renderer;

        public RenderThread(String name) {
            super(name);
            eglRenderTarget = new EGLRenderTarget();
        }

        @Override
        public synchronized void start() {
            super.start();
            //启动消息处理器
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_SURFACE_AVAILABLE:
                            onSurfaceAvailable(msg.arg1, msg.arg2);
                            if (RENDER_WHEN_DIRTY) {
                                onVSync();
                            }
                            break;
                        case MSG_VSYNC:
                            onVSync();
                            break;
                        case MSG_SURFACE_DESTROYED:
                            onSurfaceDestroyed();
                            break;
                        case RenderThread.MSG_FILTER_CHAGNE:
                            // renderer is created while handling the surface message, which is
                            // always queued ahead of this one, so it is set by the time this runs.
                            renderer.setFilterType(filterType);
                            break;
                    }
                }
            };
        }

        private void onSurfaceAvailable(int width, int height) {
            eglRenderTarget.createBufferSurface(width, height);

            GLES20.glViewport(0, 0, width, height);
            GLHelpers.checkGlError("glViewport");

            GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);//填充背景色
            renderer = new FilterRenderer(filterType, true);
            renderer.setOutputSize(width, height);
            //视频解码Surface
            videoDecodeTextureId = GLHelpers.generateTexture();
        }

        private void onVSync() {
            //是否已创建的上下文
            if (!eglRenderTarget.hasValidContext()) {
                return;
            }
            // Without a frame there is nothing to upload, so render requests sent before setFrame
            // do nothing.
            if (bmpframe == null) {
                return;
            }
            //使上下文有效
            eglRenderTarget.makeCurrent();
            GLHelpers.paintTexture(bmpframe, videoDecodeTextureId, false);
            renderer.onDrawFrame(videoDecodeTextureId);
            if (callback != null) {
                // The callback runs on the render thread. It receives a width × height capture
                // taken after drawing and before the buffers are swapped.
                callback.onCall(GLHelpers.capture(width, height));
            }
            //交换缓存
            eglRenderTarget.swapBuffers();
        }

        private void onSurfaceDestroyed() {
            // The texture is deleted before the EGL target is released.
            if (videoDecodeTextureId != GLHelpers.NO_TEXTURE) {
                int[] vt = new int[1];
                vt[0] = videoDecodeTextureId;
                GLES20.glDeleteTextures(1, vt, 0);
                videoDecodeTextureId = GLHelpers.NO_TEXTURE;
            }
            eglRenderTarget.release();
            renderer.release();
            quitSafely();
            // Clearing the field makes isRendering false, so a later setFilter with a new type
            // starts a fresh thread. quitSafely lets messages already due finish first.
            renderThread = null;
            Logger.d("ImageFilter  onDestroyed.");
        }
    }
}
