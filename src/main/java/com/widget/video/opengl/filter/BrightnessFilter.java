/*
 * Brightness filter whose single uniform is set from a 0–100 progress mapped linearly onto -1 to
 * 1.
 */
package com.widget.video.opengl.filter;

import android.opengl.GLES20;

import com.widget.R;
import com.widget.ViewHelper;

/**
 * -1.0 ~ 1.0
 */
public class BrightnessFilter extends Filter {

    private int mBrightnessLocation;

    public BrightnessFilter(boolean isOes) {
        super(ViewHelper.readRawTextFile(R.raw.video_vertex_shader),
                ViewHelper.readRawTextFile(R.raw.brightness_shader), isOes);
        mBrightnessLocation = shaderProgram.getUniform("brightness");
        // 0.2 is what range gives for the default progress of 60: 2 × 60 / 100 − 1 = 0.2. The call
        // works because the Filter constructor left this program current.
        setBrightness(0.2f);
    }

    @Override
    public String[] getAdjustTitles() {
        return new String[]{"亮度"};
    }

    @Override
    public void adjust(int progress) {
        setBrightness(range(progress, -1f, 1f));
    }

    private void setBrightness(float brightness) {
        GLES20.glUniform1f(mBrightnessLocation, brightness);
    }

    @Override
    public boolean canAdjust() {
        return true;
    }

    @Override
    public int getDefaultAdjustProgress() {
        return 60;
    }
}
