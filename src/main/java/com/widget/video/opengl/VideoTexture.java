/*
 * Draws a textured quad with the plain video shaders. useProgram binds the program and both vertex
 * attributes, draw sets the sampler and issues a four-vertex strip, and useProgramDraw does both
 * with a vertex count taken from the coordinate buffer. setTextureCoordFactor rebinds the texture
 * coordinates from a modified copy of the unrotated set.
 */
package com.widget.video.opengl;

import android.opengl.GLES20;

import com.widget.R;
import com.widget.ViewHelper;

import java.nio.Buffer;

/**
 * 视频opengl处理
 */
public class VideoTexture {
    private int aPositionLocation;
    private int aTextureCoordLocation;//纹理坐标
    private int sampleLocation;//采样器
    ShaderProgram shaderProgram;

    public VideoTexture() {
        String vertShader = ViewHelper.readRawTextFile(R.raw.video_vertex_shader);
        String fragShader = ViewHelper.readRawTextFile(R.raw.video_fragment_shader);
        shaderProgram = new ShaderProgram(vertShader, fragShader);
        aPositionLocation = shaderProgram.getAttribute("aPosition");
        aTextureCoordLocation = shaderProgram.getAttribute("aTextureCoord");
        sampleLocation = shaderProgram.getUniform("sTexture");
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    public void useProgram(Buffer vertexBuffer, Buffer coord) {
        GLES20.glUseProgram(shaderProgram.getShaderHandle());
        GLES20.glEnableVertexAttribArray(aPositionLocation);
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(aTextureCoordLocation);
        GLES20.glVertexAttribPointer(aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, coord);
    }

    public void draw(int texture) {
        // The uniform receives texture minus one, so texture 1 selects sampler unit 0. The program
        // must already be current from useProgram.
        GLES20.glUniform1i(sampleLocation, texture - 1);//采样器
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void useProgramDraw(Buffer vertexBuffer, Buffer coord, int texture) {
        useProgram(vertexBuffer, coord);
        GLES20.glUniform1i(sampleLocation, texture - 1);//采样器
        // count is the limit divided by four: a limit of 32 gives 8 and takes the strip branch,
        // while a limit of 48 gives 12 and draws 6 vertices as separate triangles.
        int count = coord.limit() / (2 * 2);
        if (count == 8) {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        } else {
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count / 2);
        }
    }


    private float[] textureCoord = GLHelpers.TEXTURE_NO_ROTATION;

    public void setTextureCoordFactor(float offsetY) {
        // Cloning leaves the shared static array untouched. useProgram rebinds this attribute from
        // its own argument, so the change lasts only until the next useProgram call.
        float[] coord = GLHelpers.TEXTURE_NO_ROTATION.clone();
        coord[1] = offsetY;
        coord[3] = offsetY;
        textureCoord = coord;
        GLES20.glEnableVertexAttribArray(aTextureCoordLocation);
        GLES20.glVertexAttribPointer(aTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, GLHelpers.asFloatBuffer(textureCoord));
    }

    public void release() {
        shaderProgram.release();
    }
}
