// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {
	public byte[] imageData;

	public void setImageObject(Bitmap bmp) {
		imageData = BaseMediaObject.toJpeg(bmp);
	}
}
