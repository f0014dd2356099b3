/*
 * SurfaceView for the full-screen player; its owner's calls to onResume and onPause switch the
 * keep-screen-on flag on and off.
 */
package com.bravatro.weibo.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 全屏播放器的画面视图，随界面恢复/暂停保持或取消屏幕常亮
 */
public class FunplayerView extends SurfaceView {

	public FunplayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onResume() {
		setKeepScreenOn(true);
	}

	public void onPause() {
		setKeepScreenOn(false);
	}
}
