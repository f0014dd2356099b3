/*
 * A SquareBox whose content is a centered TextView, white text on black by default. makeBoxView
 * builds that view, and each setter restyles it and returns this for chaining.
 */
package com.bravatro.weibo.square;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TextSquareBox extends SquareBox {
	private TextView mTitleView;

	public TextSquareBox (Context context) {
		super(context);
	}
	
	@Override
	protected View makeBoxView () {
		mTitleView = new TextView(getContext());
		mTitleView.setTextColor(0xffffffff);
		mTitleView.setBackgroundColor(0xff000000);
		mTitleView.setGravity(Gravity.CENTER);
		return mTitleView;
	}

	/**
	 * mTitleView exists only after makeBoxView has run, so every setter depends on that call
	 * having happened first.
	 */
	public TextSquareBox setText (String text) {
		mTitleView.setText(text);
		return this;
	}
	
	public TextSquareBox setTextSize (float size) {
		mTitleView.setTextSize(size);
		return this;
	}
	
	public TextSquareBox setBgColor (int color) {
		mTitleView.setBackgroundColor(color);
		return this;
	}
	
	public TextSquareBox setTextColor (int color) {
		mTitleView.setTextColor(color);
		return this;
	}
}
