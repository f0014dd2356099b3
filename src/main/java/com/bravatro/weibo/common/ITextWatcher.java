/*
 * Shows how many characters are left under the 140 limit in a counter view, updating after every
 * edit; the before and on-change callbacks do nothing.
 */
package com.bravatro.weibo.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/** 把还可输入的字数(140减已输入)显示到计数框 */
public class ITextWatcher implements TextWatcher {
	public static final int MAX = 140;
	TextView mCountView;

	public ITextWatcher(TextView countView) {
		mCountView = countView;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The count goes negative past the limit, e.g. 150 characters shows -10.
		mCountView.setText(String.valueOf(MAX - s.length()));
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}
