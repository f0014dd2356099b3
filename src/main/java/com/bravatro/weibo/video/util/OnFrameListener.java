/*
 * Receives extracted frames as raw YUV bytes with size, or as bitmaps.
 */
package com.bravatro.weibo.video.util;

import android.graphics.Bitmap;

public interface OnFrameListener {
	public void onFrameAvailable(byte[] yuvData,int width,int height,int sequenceID);
	public void onFrameAvailable(Bitmap bitmap,int sequenceID);
}
