/*
 * Source of overlay bitmaps: draw renders a timestamp and reports changed pixels to the registered
 * BmpChangeListener.
 */
package com.widget.video.editor;

import android.graphics.Bitmap;

public interface VideoDraw {
    int STYLE_NONE = -1;
    public interface BmpChangeListener {
        void onPixelChange(Bitmap bitmap);
    }
    void draw(long timestamp);
    void setBmpChangeListener(BmpChangeListener listener);
}
