/*
 * Compiles a 2D-texture variant of the video shader pair and draws textured quads with it. The
 * constructor looks up the attribute and sampler locations once. useProgram binds the program and
 * points both 2-float vertex attributes at the caller's data. draw only issues the draw call, so
 * useProgram must run before it, while useProgramDraw does both steps.
 */
package com.widget.video.opengl;

import android.opengl.GLES20;

import com.widget.R;
import com.widget.ViewHelper;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class BmpTexture {
    protected int aTextureCoordLocation;
    protected int outputWidth;
    protected int outputHeight;

    ShaderProgram shaderProgram;

    private int aPositionLocation;
    private int sampleLocation;

    public BmpTexture() {
        String vertexShaderSource = ViewHelper.readRawTextFile(R.raw.video_vertex_shader);
        // Rewriting the sampler type lets the shader read ordinary GL_TEXTURE_2D textures, such as
        // uploaded bitmaps, which an external-texture sampler cannot sample.
        String fragmentShaderSource = ViewHelper.readRawTextFile(R.raw.video_fragment_shader)
                .replaceAll("samplerExternalOES", "sampler2D");//samplerExternalOES -> sampler2D

        shaderProgram = new ShaderProgram(vertexShaderSource, fragmentShaderSource);
        aPositionLocation = shaderProgram.getAttribute("aPosition");
        aTextureCoordLocation = shaderProgram.getAttribute("aTextureCoord");
        sampleLocation = shaderProgram.getUniform("sTexture");

        // With depth testing off, later draws paint over earlier ones, so draw order alone decides
        // layering.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }


    /**
     * 使用这个着色器绘制该纹理
     *
     * @param position 定点Buffer
     * @param texture  纹理Buffer
     */
    public void useProgram(Buffer position, Buffer texture) {
        GLES20.glUseProgram(shaderProgram.getShaderHandle());
        GLES20.glEnableVertexAttribArray(aPositionLocation);
        // Two floats per vertex, tightly packed; GL reads client-side arrays at draw time, so the
        // buffers must stay unchanged until then.
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, position);
        GLES20.glEnableVertexAttribArray(aTextureCoordLocation);
        GLES20.glVertexAttribPointer(aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, texture);
    }

    /**
     * 使用这个着色器绘制该纹理
     *
     * @param position 定点Buffer
     * @param texture  纹理Buffer
     */
    protected void useProgram(float[] position, float[] texture) {
        FloatBuffer vertex = GLHelpers.asFloatBuffer(position);
        FloatBuffer textureFloat = GLHelpers.asFloatBuffer(texture);
        this.useProgram(vertex, textureFloat);
    }

    /**
     * 绘制之前
     * 需要调用useProgram()
     */
    public void draw() {
        // Always four vertices as a strip, so the position data must hold at least eight floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    /**
     * 释放所有的资源
     */
    public void release() {
        this.shaderProgram.release();
    }

    /**
     * 使用这个着色器绘制该纹理
     *
     * @param position  定点Buffer
     * @param texture   纹理Buffer
     * @param textureid 纹理Handle
     */
    public void useProgramDraw(Buffer position, Buffer texture, int textureid) {
        this.useProgram(position, texture);

        // activate the texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureid);
        // Point the sampler uniform at texture unit (textureid - 1).
        GLES20.glUniform1i(sampleLocation, textureid - 1);

        // Draw the texture.
        int positions = texture.limit() / 4;
        // The limit divided by 4 is the float count when the limit is measured in bytes. Eight
        // floats are four 2D vertices, drawn as a strip; otherwise positions/2 vertices are drawn
        // as separate triangles, e.g. 768 bytes give 192 floats, 96 vertices, 32 triangles.
        if (positions == 8) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, positions / 2);
        }
    }

    /**
     * Only records the size; no code in this class reads it.
     */
    public void onOutputSizeChanged(int width, int height) {
        outputWidth = width;
        outputHeight = height;
    }


}
