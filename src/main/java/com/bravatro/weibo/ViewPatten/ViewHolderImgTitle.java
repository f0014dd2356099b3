/*
 * Plain holder pairing one image view with one text view, both assigned by callers.
 */
package com.bravatro.weibo.ViewPatten;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolderImgTitle {
	public ImageView icon;
	public TextView title;

}
