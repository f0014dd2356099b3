/*
 * Sets up an offscreen 640x480 EGL buffer surface with a red clear colour, then an external
 * texture wrapped in a SurfaceTexture and a Surface that a decoder can render into. The GL context
 * must exist before the texture is created, and release frees the texture, the SurfaceTexture and
 * then the EGL target.
 */
package com.widget.video;

import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.view.Surface;

import com.widget.video.opengl.EGLRenderTarget;
import com.widget.video.opengl.GLHelpers;

public class CodecMockSurface {
    private EGLRenderTarget eglRenderTarget = new EGLRenderTarget();
    private Surface videoSurface;
    private SurfaceTexture videoSurfaceTexture;

    private int videoDecodeTextureId;

    public CodecMockSurface() {
        eglRenderTarget.createBufferSurface(640, 480);
        GLES20.glViewport(0, 0, 640, 480);
        GLHelpers.checkGlError("glViewport");

        GLES20.glClearColor(1.0f, 0.0f, 0.0f, 1.0f);

        generateVideoDecodeSurface();
    }

    public Surface getSurface() {
        return videoSurface;
    }

    /**
     * Marking the texture as deleted lets a second release skip it; the EGL target goes last
     * because the texture delete needs its context.
     */
    public void release() {
        // Marking the texture as deleted lets a second release skip it.
        if (videoDecodeTextureId != GLHelpers.NO_TEXTURE) {
            GLES20.glDeleteTextures(1, new int[] {videoDecodeTextureId}, 0);
            videoDecodeTextureId = GLHelpers.NO_TEXTURE;
        }

        if (videoSurfaceTexture != null) {
            videoSurfaceTexture.release();
            videoSurfaceTexture = null;
        }

        eglRenderTarget.release();
    }

    private void generateVideoDecodeSurface() {
        // Fails fast when no usable context is current.
        if (!eglRenderTarget.hasValidContext()) {
            throw new IllegalStateException("Cannot get video decode surface without GL context");
        }

        videoDecodeTextureId = GLHelpers.generateExternalTexture();

        videoSurfaceTexture = new SurfaceTexture(videoDecodeTextureId);
        videoSurface = new Surface(videoSurfaceTexture);
    }
}
