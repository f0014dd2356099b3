package com.widget.callback;

import android.graphics.Canvas;

/**
 * Callback that receives a canvas to draw on.
 */
public interface OnDrawCallback {

	void onDraw(Canvas canvas);
}
