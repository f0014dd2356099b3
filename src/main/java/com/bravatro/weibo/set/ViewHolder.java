/*
 * Public slots for one settings row's views: value, title, description, check image, group title,
 * entry image.
 */
package com.bravatro.weibo.set;

import android.widget.ImageView;
import android.widget.TextView;

 public class ViewHolder {
	
	public TextView selValue;
	
	public TextView titleTv;
	
	public TextView desTv;
	
	public ImageView checkBox;
	
	public TextView titleGroup;
	
	public ImageView enterInto;
	
	
}
