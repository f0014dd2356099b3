package com.widget.video.opengl;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.widget.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Texture, buffer and read-back helpers shared by the GL renderers. All calls need a current GL
 * context.
 */
public class GLHelpers {
    public static final int NO_TEXTURE = -1;

    /** Full-view quad, bottom-left, bottom-right, top-left, top-right, for a triangle strip. */
    public static final float[] CUBE = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /** Texture coordinates matching CUBE for a bitmap uploaded top row first. */
    public static final float[] TEXTURE_NO_ROTATION = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    public static FloatBuffer asFloatBuffer(float[] data) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    /** CUBE as little-endian bytes, the byte order of the template draw file. */
    public static ByteBuffer CUBEBuffer() {
        return asByteBuffer(CUBE);
    }

    public static ByteBuffer TEXTUREBuffer() {
        return asByteBuffer(TEXTURE_NO_ROTATION);
    }

    private static ByteBuffer asByteBuffer(float[] data) {
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        buffer.asFloatBuffer().put(data);
        return buffer;
    }

    public static void checkGlError(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Logger.e(op + ": glError 0x" + Integer.toHexString(error));
        }
    }

    public static int generateTexture() {
        return generate(GLES20.GL_TEXTURE_2D, false);
    }

    /** Also leaves the texture bound on unit (id - 1), the unit its samplers are pointed at. */
    public static int generateTextureV2() {
        return generate(GLES20.GL_TEXTURE_2D, true);
    }

    public static int generateExternalTexture() {
        return generate(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, false);
    }

    public static int generateExternalTextureV2() {
        return generate(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, true);
    }

    private static int generate(int target, boolean ownUnit) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        if (ownUnit) GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + ids[0] - 1);
        GLES20.glBindTexture(target, ids[0]);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        if (ownUnit) GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        checkGlError("generate texture");
        return ids[0];
    }

    /** Uploads the bitmap into the 2D texture; recycle frees the bitmap afterwards. */
    public static void paintTexture(Bitmap bitmap, int textureId, boolean recycle) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) bitmap.recycle();
    }

    /** Reads the current frame buffer into a bitmap, flipped so row 0 is the top. */
    public static Bitmap capture(int width, int height) {
        ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        buf.rewind();
        bmp.copyPixelsFromBuffer(buf);
        Matrix flip = new Matrix();
        flip.preScale(1f, -1f);
        Bitmap out = Bitmap.createBitmap(bmp, 0, 0, width, height, flip, false);
        if (out != bmp) bmp.recycle();
        return out;
    }
}
