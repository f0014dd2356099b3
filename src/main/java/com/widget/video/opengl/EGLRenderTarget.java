/*
 * Sets up EGL for one GLES 2 context and a single drawing surface. initContext runs lazily from
 * either create call and does nothing once a display exists, so the context and config outlive
 * surface changes. Each create call first destroys the current surface, then builds the new one
 * and makes it current. Failures throw RuntimeException, mostly with the EGL error code. release
 * tears everything down and resets the fields, so the object can be set up again.
 */
package com.widget.video.opengl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

/**
 * One EGL context (GLES 2) with one surface, either a window (Surface / SurfaceTexture, e.g. an
 * encoder's input) or an offscreen pbuffer. The context is current on the calling thread after
 * each create call.
 */
public class EGLRenderTarget {
    // EGL_RECORDABLE_ANDROID, so the surface may feed a MediaCodec input surface.
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private EGLConfig config;

    private void initContext() {
        // A non-empty display doubles as the flag that EGL is already initialised.
        if (display != EGL14.EGL_NO_DISPLAY) return;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14");
        }
        // One RGBA8888 ES2 config that accepts both window and pbuffer surfaces, so the same
        // context serves either create call.
        int[] attribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] num = new int[1];
        // eglChooseConfig can succeed with zero matches, hence the extra num check.
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, num, 0) || num[0] == 0) {
            throw new RuntimeException("unable to find RGBA8888 ES2 EGL config");
        }
        config = configs[0];
        int[] ctxAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // EGL_NO_CONTEXT as the share context means objects from other contexts are not visible
        // here.
        context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, ctxAttribs, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            context = EGL14.EGL_NO_CONTEXT;
            throw new RuntimeException("eglCreateContext failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    /** nativeWindow: a Surface or SurfaceTexture. */
    public void createRenderSurface(Object nativeWindow) {
        initContext();
        releaseSurface();
        surface = EGL14.eglCreateWindowSurface(display, config, nativeWindow, new int[]{EGL14.EGL_NONE}, 0);
        checkSurface();
        makeCurrent();
    }

    public void createBufferSurface(int width, int height) {
        initContext();
        releaseSurface();
        int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(display, config, attribs, 0);
        checkSurface();
        makeCurrent();
    }

    private void checkSurface() {
        // Resets surface before throwing, so a later releaseSurface does not try to destroy a
        // failed handle.
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            surface = EGL14.EGL_NO_SURFACE;
            throw new RuntimeException("egl surface create failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }
    }

    public boolean hasValidContext() {
        return context != EGL14.EGL_NO_CONTEXT;
    }

    public void makeCurrent() {
        // The same surface is bound for draw and read, so glReadPixels reads what was just drawn.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public boolean swapBuffers() {
        // Returns EGL's result instead of throwing, so callers must check it.
        return EGL14.eglSwapBuffers(display, surface);
    }

    /** nsecs: time stamp of the next swapped frame, for an encoder surface. */
    public void setPresentationTime(long nsecs) {
        // Must be called before the swapBuffers of the frame it stamps.
        EGLExt.eglPresentationTimeANDROID(display, surface, nsecs);
    }

    private void releaseSurface() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            // Unbinds first, because the surface being destroyed may be current on this thread.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            surface = EGL14.EGL_NO_SURFACE;
        }
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            releaseSurface();
            // Tear-down order: surface, then context, then thread release and terminate. The
            // fields below are reset even if EGL was never initialised.
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
        config = null;
    }
}
