/*
 * Contract for an affix video: validity, base video path, name, draw style and drawer.
 */
package com.widget.video.editor;

public interface IMovAffix {
    boolean isValid();
    String getBaseVideoPath();
    String getName();
    int getDrawStyle();
    VideoDraw getDraw();
}
