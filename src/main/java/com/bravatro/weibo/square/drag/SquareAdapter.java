package com.bravatro.weibo.square.drag;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies items and their views by position, from 0 to getCount()-1.
 */
public interface SquareAdapter {
	/**
	 * 获取元素数量
	 */
    abstract public int getCount();
    /**
     * 获取某元素
     */
    abstract public Object getItem(int position);
    /**
     * 获取元素显示内容
     * @param position	元素在列表中的序号，从0到getCount()-1
     * @param parent	父View
     */
    abstract public View getView(int position, ViewGroup parent);
}
