/*
 * Plain holder for the three text views and the reply image of a comment row.
 */
package com.bravatro.weibo.widget;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	public static class ViewHolderComment {
		public TextView infoMain;
		public TextView info;
		public TextView nickName;
		public ImageView comment_reply;
	}
}
