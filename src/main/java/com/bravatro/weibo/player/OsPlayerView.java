/*
 * PlayerSurfaceView subclass with no behaviour of its own, only the constructor used when
 * inflating from layout XML.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.util.AttributeSet;

import com.bravatro.weibo.widget.PlayerSurfaceView;

/**
 * 系统MediaPlayer的播放视图
 */
public class OsPlayerView extends PlayerSurfaceView {

	public OsPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
