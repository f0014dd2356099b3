/*
 * Draws a full-screen quad that samples one video texture plus one to three mask textures, using a
 * shader pair chosen by the constructor's type. A caller first runs useProgram to bind the program
 * and the shared vertex positions. It then calls draw(coord, index, texture) once per layer to set
 * that layer's sampler unit and texture coordinates, and finally draw() to issue the strip.
 * Locations are looked up once at construction and kept in two parallel four-slot arrays indexed
 * by layer.
 */
package com.widget.video.opengl;

import android.opengl.GLES20;

import com.widget.R;
import com.widget.ViewHelper;

import java.nio.Buffer;

/**
 * 视频opengl处理
 */
public class VideoMaskTexture {
    private int aPositionLocation;
    private int aTextureCoordLocation;//纹理坐标
    private int aTextureMaskCoordLocation;//纹理坐标
    private int sampleLocation;//采样器
    private int sampleMaskLocation;

    boolean isfirst = true;
    ShaderProgram shaderProgram;

    /**
     * Type 2 or 3 selects the matching mask shaders, and any other value falls back to the
     * single-mask pair. Slots 0 and 1 are always filled, slot 2 only for type 2 or above, and slot
     * 3 only for type 3.
     */
    public VideoMaskTexture(int type) {
        int vertRes = R.raw.video_mask_vertex_shader;
        int fragRes = R.raw.video_mask_fragment_shader;
        if (type == 2) {
            vertRes = R.raw.video_mask2_vertex_shader;
            fragRes = R.raw.video_mask2_fragment_shader;
        } else if (type == 3) {
            vertRes = R.raw.video_mask3_vertex_shader;
            fragRes = R.raw.video_mask3_fragment_shader;
        }
        String vertShader = ViewHelper.readRawTextFile(vertRes);
        String fragShader = ViewHelper.readRawTextFile(fragRes);
        shaderProgram = new ShaderProgram(vertShader, fragShader);
        aPositionLocation = shaderProgram.getAttribute("aPosition");

        aTextureCoordLocation = shaderProgram.getAttribute("aTextureCoord");
        aTextureMaskCoordLocation = shaderProgram.getAttribute("aTextureCoordMask");
        sampleLocation = shaderProgram.getUniform("sTexture");
        sampleMaskLocation = shaderProgram.getUniform("sTextureMask");

        arraySampleLocation[0] = sampleLocation;
        arraySampleLocation[1] = sampleMaskLocation;
        arrayTxtureCoordLocation[0] = aTextureCoordLocation;
        arrayTxtureCoordLocation[1] = aTextureMaskCoordLocation;

        if (type >= 2) {
            arraySampleLocation[2] = shaderProgram.getUniform("sTextureMask2");
            arrayTxtureCoordLocation[2] = shaderProgram.getAttribute("aTextureCoordMask2");
        }
        if (type >= 3) {
            arraySampleLocation[3] = shaderProgram.getUniform("sTextureMask3");
            arrayTxtureCoordLocation[3] = shaderProgram.getAttribute("aTextureCoordMask3");
        }

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * Java runs these initialisers before the constructor body even though they are declared after
     * it, so the constructor can write into them.
     */
    private int[] arraySampleLocation = new int[4];
    private int[] arrayTxtureCoordLocation = new int[4];


    public void useProgram(Buffer vertexBuffer) {
        GLES20.glUseProgram(shaderProgram.getShaderHandle());
        GLES20.glEnableVertexAttribArray(aPositionLocation);
        GLES20.glVertexAttribPointer(aPositionLocation, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
    }

    public void draw(Buffer coord, int index, int texture) {
        // A texture value of 1 sets the sampler to unit 0. Index must be a slot the constructor
        // filled for its type, and the program must already be current from useProgram.
        GLES20.glUniform1i(arraySampleLocation[index], texture - 1);//采样器
        GLES20.glEnableVertexAttribArray(arrayTxtureCoordLocation[index]);
        GLES20.glVertexAttribPointer(arrayTxtureCoordLocation[index], 2, GLES20.GL_FLOAT, false, 0, coord);
    }

    public void draw() {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }


    public void release() {
        shaderProgram.release();
    }
}
