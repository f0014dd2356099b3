/*
 * Callback for a player view's size change, with its new and old dimensions, and for its surface's
 * creation.
 */
package com.bravatro.weibo.player;

/**
 * 播放视图的尺寸变化和surface创建
 */
public interface OnViewChangeListener {
	void onChange(int w, int h, int oldw, int oldh);

	void onCreated();
}
