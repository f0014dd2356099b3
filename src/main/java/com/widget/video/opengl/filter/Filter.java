/*
 * Base class for single-pass shader filters. The constructor compiles the given shaders, looks up
 * the position and texture coordinate attributes and makes the program current, so subclass
 * constructors can set their uniforms right after super. useProgram binds a full-screen quad and
 * the current texture coordinates, and range maps a 0–100 progress onto a subclass's uniform
 * range. By default the adjustment hooks report no adjustment, no titles and progress 0.
 */
package com.widget.video.opengl.filter;

import android.opengl.GLES20;

import com.widget.video.opengl.GLHelpers;
import com.widget.video.opengl.ShaderProgram;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Filter {

    protected int outputWidth, outputHeight;

    ShaderProgram shaderProgram;
    private int aPositionLocation;
    private int aTextureCoordLocation;

    public Filter(String vs, String fs, boolean isOes) {
        if (isOes) {
            //兼容外部纹理和一般纹理
            fs = fs.replaceAll("samplerExternalOES", "sampler2D");
        }
        shaderProgram = new ShaderProgram(vs, fs);
        aPositionLocation = shaderProgram.getAttribute("aPosition");
        aTextureCoordLocation = shaderProgram.getAttribute("aTextureCoord");
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        useProgram();
    }

    /**
     * Clip-space corners ordered bottom-left, bottom-right, top-left, top-right, the order a
     * four-vertex triangle strip needs to cover the viewport.
     */
    static final float CUBE[] = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };

    public void useProgram() {
        GLES20.glUseProgram(shaderProgram.getShaderHandle());
        GLES20.glEnableVertexAttribArray(aPositionLocation);
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, asFloatBuffer(CUBE));
        GLES20.glEnableVertexAttribArray(aTextureCoordLocation);
        // textureCoord is initialised before the constructor body runs, so the call from the
        // constructor sees the unrotated set. After setTextureCoordFactor, this reuses the
        // modified copy.
        GLES20.glVertexAttribPointer(aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, GLHelpers.asFloatBuffer(textureCoord));
    }

    private float[] textureCoord = GLHelpers.TEXTURE_NO_ROTATION;

    public void setTextureCoordFactor(float offsetY) {
        float[] coord = GLHelpers.TEXTURE_NO_ROTATION.clone();
        coord[1] = offsetY;
        coord[3] = offsetY;
        textureCoord = coord;
        GLES20.glEnableVertexAttribArray(aTextureCoordLocation);
        GLES20.glVertexAttribPointer(aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, GLHelpers.asFloatBuffer(textureCoord));
    }

    /**
     * 有些滤镜在输出尺寸改变时，会有其他的操作处理，比如锐化
     */
    public void onOutputSizeChanged(int width, int height) {
        this.outputWidth = width;
        this.outputHeight = height;
    }

    public void release() {
        shaderProgram.release();
    }

    protected float range(final int percentage, final float start, final float end) {
        // Linear map: range(60, -1, 1) = 2 × 60 / 100 − 1 = 0.2. A progress outside 0–100
        // extrapolates past start or end.
        return (end - start) * percentage / 100.0f + start;
    }

    public void adjust(int progress) {

    }

    public boolean canAdjust() {
        return false;
    }


    public int getDefaultAdjustProgress() {
        return 0;
    }


    public String[] getAdjustTitles() {
        return null;
    }

    private FloatBuffer asFloatBuffer(float[] data) {
        // Allocates a fresh direct buffer in native byte order on every call, and resets its
        // position to 0 so reading starts at the first float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    public interface FilterChangeListener {
        void onChange(Filter filter);
    }
}
