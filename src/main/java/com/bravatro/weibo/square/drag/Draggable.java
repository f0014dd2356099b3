/*
 * Interface for items that supply a bitmap shown while they are dragged.
 */
package com.bravatro.weibo.square.drag;

import android.graphics.Bitmap;

public interface Draggable {
	/**
	 * 获得可拖拽的Bitmap，用于切换移动形象
	 * @return 拖拽中的图标
	 */
	public Bitmap getDragShadow();
}
