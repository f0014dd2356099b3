/*
 * Shows a video player's output through a GL filter on a TextureView. The render thread is created
 * only when a player exists and a filter other than NONE is chosen. That thread makes an EGL
 * surface on the view's SurfaceTexture, then hands the player a new decode surface backed by an
 * external texture. Each decoded frame sets a flag, and a Choreographer callback reposted on every
 * display frame redraws only when that flag is set. Filter type and intensity changes reach the
 * render thread as messages, and release() tears everything down on that thread.
 */
package com.widget.video.opengl.filter;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Choreographer;
import android.view.Surface;
import android.view.TextureView;

import com.widget.Logger;
import com.widget.video.opengl.EGLRenderTarget;
import com.widget.video.opengl.FilterRenderer;
import com.widget.video.opengl.GLHelpers;
import com.widget.video.player.XPlayer;

public class VideoFilter {
    private RenderThread renderThread;
    private FilterType filterType = FilterType.NONE;
    private Filter.FilterChangeListener switchListener;
    private TextureView textureViewInternal;
    private XPlayer videoPlayerInternal;

    public VideoFilter(TextureView textureView, XPlayer videoPlayer) {
        this.textureViewInternal = textureView;
        this.videoPlayerInternal = videoPlayer;
    }

    /**
     * A null type counts as NONE, and setting the current type again does nothing. While
     * rendering, the change is queued and a redraw is flagged, so the current image is drawn again
     * with the new filter even if no new frame arrives. Otherwise the call may start rendering,
     * but choosing NONE never does.
     */
    public void setFilter(FilterType filterType) {
        if (filterType == null)
            filterType = FilterType.NONE;
        if (filterType == this.filterType)
            return;
        this.filterType = filterType;

        if (isRendering()) {
            sendRendMsg(RenderThread.MSG_FILTER_CHAGNE);
            sendRendMsg(RenderThread.MSG_FRAME_AVAILABLE);
        } else
            checkRendInit();
    }

    /**
     * The message is dropped when no render thread exists.
     */
    public void setFilterIntensity(int intensity) {
        Message msg = Message.obtain();
        msg.what = RenderThread.MSG_FILTER_INTENSITY_CHAGNE;
        msg.arg1 = intensity;
        sendRendMsg(msg);
    }

    /**
     * Stored for renderers created later, and applied at once if a renderer already exists.
     */
    public void setFilterTypeChangeListener(Filter.FilterChangeListener listener) {
        this.switchListener = listener;
        FilterRenderer renderer = renderThread != null ? renderThread.renderer : null;
        if (renderer != null)
            renderer.setFilterChangeListener(listener);
    }

    /**
     * Returns the decode surface given to the player, or null before the render thread has made
     * one.
     */
    public Surface getGlSurface() {
        return renderThread != null ? renderThread.glSurface : null;
    }

    /**
     * Only replaces the stored player, so later height factor reads and surface calls go to the
     * new one.
     */
    public void switchPlayer(XPlayer videoPlayer) {
        if (this.videoPlayerInternal == videoPlayer)
            return;
        else {
            this.videoPlayerInternal = videoPlayer;
        }
    }

    public boolean isRendering() {
        return renderThread != null;
    }

    /**
     * The view's SurfaceTexture and size are read once here, so the render target keeps the size
     * the view had at this moment.
     */
    private void checkRendInit() {
        if (videoPlayerInternal == null)
            return;
        if (filterType == FilterType.NONE)
            return;
        SurfaceTexture surfaceTexture = textureViewInternal.getSurfaceTexture();
        initRenderThread(surfaceTexture, textureViewInternal.getWidth(),
                textureViewInternal.getHeight());
    }

    /**
     * The handler exists once start() returns, so the setup message can be queued at once, and it
     * is the first message handled.
     */
    private void initRenderThread(SurfaceTexture surfaceTexture, int outWidth, int outHeight) {
        renderThread = new RenderThread("FilterPlayerRenderThread");
        renderThread.start();

        Message msg = Message.obtain();
        msg.what = RenderThread.MSG_SURFACE_AVAILABLE;
        msg.obj = surfaceTexture;
        msg.arg1 = outWidth;
        msg.arg2 = outHeight;
        renderThread.handler.sendMessage(msg);
    }

    private void prepareVideoPlayer() {
        if (renderThread == null) {
            throw new IllegalStateException("RenderThread has not been initialized");
        }
        // Points the player at the filter's input, so its frames reach the render thread and not
        // the view directly.
        videoPlayerInternal.setSurface(renderThread.getVideoDecodeSurface());
    }

    public void release() {
        if (isRendering())
            sendRendMsg(RenderThread.MSG_SURFACE_DESTROYED);
    }

    public void sendRendMsg(int msg) {
        if (renderThread != null)
            renderThread.handler.sendEmptyMessage(msg);
    }

    public void sendRendMsg(Message msg) {
        if (renderThread != null)
            renderThread.handler.sendMessage(msg);
    }


    private class RenderThread extends HandlerThread {
        private final static int MSG_FRAME_AVAILABLE = 3;
        private final static int MSG_SURFACE_DESTROYED = 4;
        private final static int MSG_FILTER_CHAGNE = 5;
        private final static int MSG_FILTER_INTENSITY_CHAGNE = 6;

        private final static int MSG_SURFACE_AVAILABLE = 1;
        private final static int MSG_VSYNC = 2;

        private Handler handler;
        private SurfaceTexture videoSurfaceTexture;
        private int videoDecodeTextureId = GLHelpers.NO_TEXTURE;
        private EGLRenderTarget eglRenderTarget;
        FilterRenderer renderer;

        /**
         * Reposted from onVSync each time it fires, which gives a chance to draw on every display
         * frame until the looper quits.
         */
        private Choreographer.FrameCallback frameCallback = new ChoreographerCallback();
        private Surface glSurface;
        /**
         * Set when the player produces a new frame or a redraw is wanted, and cleared after each
         * draw.
         */
        private boolean frameAvailable;
        /**
         * Stays true until a positive height factor has been applied to the current filter.
         */
        private boolean initHeightFactor = true;

        public RenderThread(String name) {
            super(name);
            eglRenderTarget = new EGLRenderTarget();
        }

        @Override
        public synchronized void start() {
            super.start();
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_SURFACE_AVAILABLE:
                            onSurfaceAvailable((SurfaceTexture) msg.obj, msg.arg1, msg.arg2);
                            break;
                        case MSG_VSYNC:
                            onVSync();
                            break;
                        case MSG_FRAME_AVAILABLE:
                            onFrameAvailable();
                            break;
                        case MSG_SURFACE_DESTROYED:
                            onSurfaceDestroyed();
                            break;
                        case MSG_FILTER_CHAGNE:
                            renderer.setFilterType(filterType);
                            // The new filter starts with default coordinates, so the height
                            // factor is applied again on the next frame.
                            initHeightFactor = true;
                            break;
                        case MSG_FILTER_INTENSITY_CHAGNE:
                            renderer.getFilterNow().adjust(msg.arg1);
                            // Once the height factor is set, this flags a redraw so the new
                            // strength shows without waiting for a new frame; before that, the
                            // next decoded frame draws it.
                            if (!initHeightFactor)
                                onFrameAvailable();
                            break;
                    }
                }
            };
        }

        private Surface getVideoDecodeSurface() {
            if (!eglRenderTarget.hasValidContext()) {
                throw new IllegalStateException("Cannot get video decode surface without GL context");
            }

            Logger.d("videoFilter generate new externalTexture for player");

            videoDecodeTextureId = GLHelpers.generateExternalTexture();
            videoSurfaceTexture = new SurfaceTexture(videoDecodeTextureId);
            videoSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    handler.sendEmptyMessage(MSG_FRAME_AVAILABLE);
                }
            });
            glSurface = new Surface(videoSurfaceTexture);
            return glSurface;
        }

        private void onSurfaceAvailable(SurfaceTexture texture, final int width, final int height) {
            Logger.d("VideoFilter start create egl.");
            // Detaches the player from any earlier surface before the view's texture is used for
            // EGL output.
            videoPlayerInternal.setSurface(null);
            eglRenderTarget.createRenderSurface(texture);
            // Choreographer.getInstance() is bound to the calling thread's looper, so its frame
            // callbacks run on this render thread.
            Choreographer.getInstance().postFrameCallback(frameCallback);

            GLES20.glViewport(0, 0, width, height);
            GLHelpers.checkGlError("glViewport");
            GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1f);
            renderer = new FilterRenderer(filterType, false);
            renderer.setOutputSize(width, height);
            renderer.setFilterChangeListener(switchListener);
            // The decode surface is created last, because getVideoDecodeSurface needs the EGL
            // context that was made above.
            prepareVideoPlayer();
        }


        /**
         * Reposts first, so the vsync loop keeps running even on frames where nothing is drawn.
         */
        private void onVSync() {
            Choreographer.getInstance().postFrameCallback(frameCallback);

            if (!frameAvailable)
                return;

            if (!eglRenderTarget.hasValidContext()) {
                return;
            }

            // A factor of zero or less means the player can't report it yet, so the check is
            // repeated on the next frame.
            if (initHeightFactor) {
                float heightFactor = videoPlayerInternal.getVideoHeightFactor();
                if (heightFactor > 0) {
                    if (heightFactor < 1f)
                        renderer.getFilterNow().setTextureCoordFactor(heightFactor);
                    initHeightFactor = false;
                }
            }

            eglRenderTarget.makeCurrent();
            videoSurfaceTexture.updateTexImage();
            // The program is bound again on every frame before drawing.
            renderer.useProgram();
            renderer.onDrawFrame(videoDecodeTextureId);
            eglRenderTarget.swapBuffers();
            frameAvailable = false;
        }

        private void onFrameAvailable() {
            frameAvailable = true;
        }

        private void onSurfaceDestroyed() {
            if (videoDecodeTextureId != GLHelpers.NO_TEXTURE) {
                GLES20.glDeleteTextures(1, new int[]{videoDecodeTextureId}, 0);
                videoDecodeTextureId = GLHelpers.NO_TEXTURE;
            }
            if (videoSurfaceTexture != null) {
                videoSurfaceTexture.release();
                videoSurfaceTexture = null;
                frameAvailable = false;
            }
            eglRenderTarget.release();
            renderer.release();
            // quitSafely lets messages that are already due run before the looper stops, which
            // also ends the Choreographer loop. Clearing the outer field makes isRendering false
            // and drops later sends, so a new render thread can be created.
            quitSafely();
            renderThread = null;

            Logger.d("FilterPlayer renderthread onSurfaceDestroyed.");
        }

        private class ChoreographerCallback implements Choreographer.FrameCallback {

            @Override
            public void doFrame(long l) {
                handler.sendEmptyMessage(MSG_VSYNC);
            }
        }
    }
}
