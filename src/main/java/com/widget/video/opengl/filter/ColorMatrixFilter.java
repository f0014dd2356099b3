/*
 * Applies a caller-supplied 4×4 color matrix scaled by an intensity uniform, both set at
 * construction while the Filter constructor has left the program current.
 */
package com.widget.video.opengl.filter;

import android.opengl.GLES20;

import com.widget.R;
import com.widget.ViewHelper;

public class ColorMatrixFilter extends Filter {

    private int mColorMatrixLocation;
    private int mIntensityLocation;

    public ColorMatrixFilter(float intensity, float[] colorMatrix, boolean isOes) {
        super(ViewHelper.readRawTextFile(R.raw.video_vertex_shader),
                ViewHelper.readRawTextFile(R.raw.colormatrix_fragment_shader), isOes);
        mColorMatrixLocation = shaderProgram.getUniform("colorMatrix");
        mIntensityLocation = shaderProgram.getUniform("intensity");
        setIntensity(intensity);
        setColorMatrix(colorMatrix);
    }

    @Override
    public void adjust(int progress) {
        // Progress maps onto 0–2, so 50 gives intensity 1.0 and 100 gives 2.0.
        setIntensity(range(progress, 0, 2.0f));
    }

    public void setIntensity(float intensity) {
        GLES20.glUniform1f(mIntensityLocation, intensity);
    }

    public void setColorMatrix(float[] colorMatrix) {
        // colorMatrix must hold at least 16 floats from index 0, read in column-major order
        // because transpose is false.
        GLES20.glUniformMatrix4fv(mColorMatrixLocation, 1, false, colorMatrix, 0);
    }

    @Override
    public boolean canAdjust() {
        return true;
    }
}
