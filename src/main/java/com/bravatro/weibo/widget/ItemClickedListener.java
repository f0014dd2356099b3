/*
 * Single-method callback that receives an item's position; MySpiner calls it on every selection.
 */
package com.bravatro.weibo.widget;

/**
 * 列表项被点中（包括再次点中当前项）
 */
public interface ItemClickedListener {
	void onClick(int position);
}
