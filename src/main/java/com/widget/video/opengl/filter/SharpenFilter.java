/*
 * Sharpen filter that sets one-pixel step uniforms from the output size and a sharpness uniform
 * mapped from progress onto -4 to 4.
 */
package com.widget.video.opengl.filter;

import android.opengl.GLES20;

import com.widget.R;
import com.widget.ViewHelper;

public class SharpenFilter extends Filter {

    private int mSharpnessLocation;
    private int mImageWidthFactorLocation;
    private int mImageHeightFactorLocation;

    public SharpenFilter(boolean isOes) {

        super(ViewHelper.readRawTextFile(R.raw.sharpen_vertex_shader),
                ViewHelper.readRawTextFile(R.raw.sharpen_frgment_shader), isOes);
        mSharpnessLocation = shaderProgram.getUniform("sharpness");
        mImageWidthFactorLocation = shaderProgram.getUniform("imageWidthFactor");
        mImageHeightFactorLocation = shaderProgram.getUniform("imageHeightFactor");
        // 4 matches the default progress of 100: 8 × 100 / 100 − 4 = 4.
        setSharpness(4);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // The step is one pixel in texture space, for example 1/720 ≈ 0.00139 for a 720-wide
        // output. Width and height must be nonzero, and this program must be current for the
        // uniforms to land on it.
        GLES20.glUniform1f(mImageWidthFactorLocation, 1f / width);
        GLES20.glUniform1f(mImageHeightFactorLocation, 1f / height);
    }

    public void setSharpness(float sharpness) {
        GLES20.glUniform1f(mSharpnessLocation, sharpness);
    }

    @Override
    public String[] getAdjustTitles() {
        return new String[]{"锐度"};
    }

    @Override
    public void adjust(int progress) {
        setSharpness(range(progress, -4.0f, 4.0f));
    }

    @Override
    public boolean canAdjust() {
        return true;
    }

    @Override
    public int getDefaultAdjustProgress() {
        return 100;
    }
}
