/*
 * Color inversion filter built from the shared video vertex shader and an invert fragment shader,
 * with no adjustment.
 */
package com.widget.video.opengl.filter;

import com.widget.R;
import com.widget.ViewHelper;

public class InvertFilter extends Filter {

    public InvertFilter(boolean isOes) {
        super(ViewHelper.readRawTextFile(R.raw.video_vertex_shader),
                ViewHelper.readRawTextFile(R.raw.invert_shader), isOes);
    }

    @Override
    public boolean canAdjust() {
        return false;
    }
}
