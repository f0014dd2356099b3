/*
 * Spinner that reports every call to setSelection(int) to an ItemClickedListener, even when the
 * position equals the one already selected. The listener is optional and is stored through
 * setItemClickListener.
 */
package com.bravatro.weibo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * 每次选中下拉项（包括当前项）都回调ItemClickedListener的Spinner
 */
public class MySpiner extends Spinner {
	ItemClickedListener mItemClickListener;

	public MySpiner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItemClickListener(ItemClickedListener l) {
		mItemClickListener = l;
	}

	@Override
	public void setSelection(int position) {
		super.setSelection(position);
		// The listener runs after the superclass has applied the selection, and there is no check
		// against the current position, so re-selecting the same item still fires it.
		if (mItemClickListener != null)
			mItemClickListener.onClick(position);
	}
}
