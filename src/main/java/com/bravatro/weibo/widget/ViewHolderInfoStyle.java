/*
 * Row holder for the info_style_item layout: it caches the avatar, nickname, time and body views
 * and routes avatar taps to the caller's listener. It is stored as the row's tag so a recycled
 * view can be reused.
 */
package com.bravatro.weibo.widget;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravatro.weibo.R;

/**
 * info_style_item行的ViewHolder：头像、昵称、时间、正文；头像点击交给传入的监听
 */
public class ViewHolderInfoStyle {
	public ImageView profile;
	public TextView nickName;
	public TextView timeAt;
	public TextView infoMain;

	/**
	 * Must run once per newly inflated row, before the public fields are read.
	 */
	public void initView(View convertView, View.OnClickListener clickListener) {
		profile = (ImageView) convertView.findViewById(R.id.profile);
		nickName = (TextView) convertView.findViewById(R.id.nick_name);
		timeAt = (TextView) convertView.findViewById(R.id.time_at);
		infoMain = (TextView) convertView.findViewById(R.id.info_main);
		// Only the avatar gets the listener; the rest of the row keeps whatever click handling the
		// list gives it.
		profile.setOnClickListener(clickListener);
		// Storing the holder as the tag lets an adapter fetch these views again with getTag()
		// instead of calling findViewById on each bind.
		convertView.setTag(this);
	}
}
