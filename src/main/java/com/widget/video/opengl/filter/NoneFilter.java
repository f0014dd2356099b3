/*
 * Pass-through filter using the plain video vertex and fragment shaders, keeping Filter's default
 * no-adjustment behavior.
 */
package com.widget.video.opengl.filter;

import com.widget.R;
import com.widget.ViewHelper;

public class NoneFilter extends Filter {

    public NoneFilter(boolean isOes) {
        super(ViewHelper.readRawTextFile(R.raw.video_vertex_shader),
                ViewHelper.readRawTextFile(R.raw.video_fragment_shader), isOes);
    }

}
