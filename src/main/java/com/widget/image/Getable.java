/*
 * Source that produces a bitmap on demand for IMAGE_TYPE_GET_ABLE loads.
 */
package com.widget.image;

import android.graphics.Bitmap;

public interface Getable {
    Bitmap getBitmap();
}
