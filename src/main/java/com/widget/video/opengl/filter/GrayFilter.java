/*
 * Grayscale filter built from the shared video vertex shader and a gray fragment shader, with no
 * adjustable parameter.
 */
package com.widget.video.opengl.filter;

import com.widget.R;
import com.widget.ViewHelper;

public class GrayFilter extends Filter {

    public GrayFilter(boolean isOes) {
        super(ViewHelper.readRawTextFile(R.raw.video_vertex_shader),
                ViewHelper.readRawTextFile(R.raw.gray_shader), isOes);
    }

    @Override
    public boolean canAdjust() {
        return false;
    }
}
