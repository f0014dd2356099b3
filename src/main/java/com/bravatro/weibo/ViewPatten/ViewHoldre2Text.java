/*
 * Plain holder of two text views whose public fields callers assign and read directly.
 */
package com.bravatro.weibo.ViewPatten;

import android.widget.TextView;

public class ViewHoldre2Text {
	public TextView text1;
	public TextView text2;
	
	
}
