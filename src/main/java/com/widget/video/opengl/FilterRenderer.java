/*
 * Keeps one current Filter and swaps it on request: each swap releases the old filter, installs
 * the new one and reports it to the listener. Filters built from a FilterType all get the
 * isSampleRgb flag fixed at construction. The stored output size is forwarded to the live filter
 * and to a newly built SHARPEN filter. onDrawFrame only issues a 4-vertex strip, so the filter's
 * program and vertex data must already be in place.
 */
package com.widget.video.opengl;

import android.opengl.GLES20;

import com.widget.video.opengl.filter.BrightnessFilter;
import com.widget.video.opengl.filter.Filter;
import com.widget.video.opengl.filter.FilterType;
import com.widget.video.opengl.filter.GrayFilter;
import com.widget.video.opengl.filter.InvertFilter;
import com.widget.video.opengl.filter.NoneFilter;
import com.widget.video.opengl.filter.SepiaFilter;
import com.widget.video.opengl.filter.SharpenFilter;

public class FilterRenderer {
    boolean isSampleRgb;
    Filter.FilterChangeListener listener;
    /**
     * Zero until setOutputSize runs; createFilterForType takes a positive width to mean a size is
     * known.
     */
    int outputWidht, outputHeight;

    private Filter filter;

    public FilterRenderer(FilterType filterType, boolean isSampleRgb) {
        this.isSampleRgb = isSampleRgb;
        this.setFilterType(filterType);
    }

    public FilterRenderer(Filter filter, boolean isSampleRgb) {
        this.isSampleRgb = isSampleRgb;
        if (this.filter != null) {
            this.filter.release();
        }
        this.filter = filter;
        if (this.listener != null) {
            this.listener.onChange(this.filter);
        }
    }

    public void setFilterType(FilterType filterType) {
        if (this.filter != null) {
            this.filter.release();
        }
        // The old filter is released before its replacement is built, and the listener is called
        // only once the field holds the new one.
        this.filter = createFilterForType(filterType);
        if (this.listener != null) {
            this.listener.onChange(this.filter);
        }
    }

    public void setFilterChangeListener(Filter.FilterChangeListener listener) {
        this.listener = listener;
        // A new listener is told the current filter at once; passing null just stops
        // notifications.
        if (this.filter != null && listener != null) {
            listener.onChange(filter);
        }
    }

    public void setOutputSize(int widht, int height) {
        this.outputWidht = widht;
        this.outputHeight = height;
        if (this.filter != null) {
            this.filter.onOutputSizeChanged(widht, height);
        }
    }

    public Filter getFilterNow() {
        return this.filter;
    }

    public void useProgram() {
        filter.useProgram();
    }

    public void onDrawFrame(int textureId) {
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void release() {
        this.filter.release();
    }

    private Filter createFilterForType(FilterType type) {
        // A null type makes the switch throw NullPointerException; types not listed fall back to
        // NoneFilter.
        switch (type) {
            case SEPIA:
                return new SepiaFilter(isSampleRgb);
            case GRAYSCALE:
                return new GrayFilter(isSampleRgb);
            case SHARPEN:
                SharpenFilter sharpenFilter = new SharpenFilter(isSampleRgb);
                // Only SHARPEN gets the size at creation; if none is set yet, a later
                // setOutputSize supplies it.
                if (outputWidht > 0) {
                    sharpenFilter.onOutputSizeChanged(outputWidht, outputHeight);
                }
                return sharpenFilter;
            case INVERT:
                return new InvertFilter(isSampleRgb);
            case BRIGHTNESS:
                return new BrightnessFilter(isSampleRgb);
            default:
                return new NoneFilter(isSampleRgb);
        }
    }

}
