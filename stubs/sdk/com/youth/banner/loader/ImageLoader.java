// Stand-in for the youth Banner library: a small working banner with only the members this program calls.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {
	public abstract void displayImage(Context context, Object path, ImageView imageView);
}
