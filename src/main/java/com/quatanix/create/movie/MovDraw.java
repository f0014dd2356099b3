package com.quatanix.create.movie;

import com.widget.video.editor.VideoDraw;

/**
 * set creates the bitmap, so it must run before the first draw.
 */
public interface MovDraw extends VideoDraw {
    // sets the texts to draw and prepares the bitmap
    void set(String movname, String nickname, String location);
}
