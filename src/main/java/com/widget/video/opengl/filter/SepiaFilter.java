/*
 * Passes a fixed 4x4 colour matrix, a starting value of 1.0 and isOes to ColorMatrixFilter, and
 * reports one adjust title.
 */
package com.widget.video.opengl.filter;

/**
 * 往事: a sepia colour matrix, intensity 0..2 from the adjust progress (default 50 = 1.0).
 */
public class SepiaFilter extends ColorMatrixFilter {

    public SepiaFilter(boolean isOes) {
        super(1.0f, new float[]{
                0.3588f, 0.7044f, 0.1368f, 0.0f,
                0.2990f, 0.5870f, 0.1140f, 0.0f,
                0.2392f, 0.4696f, 0.0912f, 0.0f,
                0f, 0f, 0f, 1.0f
        }, isOes);
    }

    @Override
    public String[] getAdjustTitles() {
        return new String[]{"褐度"};
    }

    @Override
    public int getDefaultAdjustProgress() {
        // Matches the 1.0 passed to super, per the class comment.
        return 50;
    }
}
