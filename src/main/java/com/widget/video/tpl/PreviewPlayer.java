/*
 * Contract for a preview that can be reset and seeked to a position.
 */
package com.widget.video.tpl;

public interface PreviewPlayer {
    void reset();

    void playSeek(int positon);
}
