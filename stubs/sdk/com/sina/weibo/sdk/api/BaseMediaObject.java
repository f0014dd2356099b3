// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;

public abstract class BaseMediaObject {
	public String identify, title, description, actionUrl;
	public byte[] thumbData;

	public void setThumbImage(Bitmap bmp) {
		thumbData = toJpeg(bmp);
	}

	static byte[] toJpeg(Bitmap bmp) {
		if (bmp == null) return null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 85, os);
		return os.toByteArray();
	}
}
