/*
 * A placeholder square box with no content view, no title and no removal, showing only a centred
 * create button. A tap on that button reports USER_ACTION_CREATE to the box's user-action
 * listener, and fillImageSquareBox swaps this box in its row for an ImageSquareBox with delete and
 * edit buttons. Mode changes hide the button and grey the box in edit mode, and show it on white
 * otherwise.
 */
package com.bravatro.weibo.square;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bravatro.weibo.R;

/**
 * 空的义务框，可以用来创建其他特定类型的义务框。
 */
final public class BlankSquareBox extends SquareBox {
	private ImageView mCreateButton;

	public BlankSquareBox(Context context) {
		super(context);
		// Hides the title and blocks removal before the create button is added below.
		super.setShowTitle(false).setRemovable(false);
		setCreateButtonDrawable(getResources().getDrawable(R.drawable.square_edit_crt));
	}
	@Override
	protected View makeBoxView() {
		// A blank box has no content view of its own.
		return null;
	}
	@Override
	public void onSquareModeChange(int newMode) {
		// Edit mode hides the create button and greys the box. Every other mode shows it on white.
		if (newMode == Square.MODE_EDIT) {
			if (mCreateButton != null)
				mCreateButton.setVisibility(View.INVISIBLE);
			setBackgroundColor(Color.GRAY);
		}else {
			if (mCreateButton != null)
				mCreateButton.setVisibility(View.VISIBLE);
			setBackgroundColor(Color.WHITE);
		}
		super.onSquareModeChange(newMode);
	}
	/**
	 * 创建图片的按钮
	 * @param createButtonDrawable null表示没有创建按钮
	 */
	public void setCreateButtonDrawable(Drawable createButtonDrawable) {
		// Null removes the button and its listeners; otherwise the button is created once,
		// centred, and later calls only change its image.
		if (createButtonDrawable == null) {
			if (mCreateButton != null) {
				mCreateButton.setOnClickListener(null);
				mCreateButton.setOnLongClickListener(null);
				removeView(mCreateButton);
				mCreateButton = null;
			}
		}else {
			if (mCreateButton == null) {
				mCreateButton = new ImageView(getContext());
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.CENTER_IN_PARENT);
				addView(mCreateButton, lp);
				mCreateButton.setOnClickListener(this);
				// Long clicks on the button go to the same listener the box holds, so a long press
				// anywhere on the box behaves alike.
				mCreateButton.setOnLongClickListener(mOnLongClickListener);
			}
			mCreateButton.setImageDrawable(createButtonDrawable);
		}
	}
	/**
	 * 把自己替换为一个图片方块
	 */
	public ImageSquareBox fillImageSquareBox() {
		// The parent must be a SquareRow, so this only works while the box sits in a row.
		SquareRow squareRow = (SquareRow) getParent();
		ImageSquareBox squareBox = new ImageSquareBox(getContext());
		squareBox.setDeleteButtonDrawable(getResources().getDrawable(R.drawable.square_edit_del));
		squareBox.setEditButtonDrawable(getResources().getDrawable(R.drawable.square_edit_conf));
		squareRow.replaceSquareBox(squareBox, this);
		return squareBox;
	}

	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		super.setOnLongClickListener(l);
		if (mCreateButton != null) {
			mCreateButton.setOnLongClickListener(mOnLongClickListener);
		}
	}
	@Override
	public void onClick(View v) {
		// The base class handles the click first; the create action follows only for the create
		// button.
		super.onClick(v);
		// The create action is reported only for taps on the create button.
		if (v == mCreateButton && mOnUserActionListener != null) 
			mOnUserActionListener.onUserAction(this, SquareBox.USER_ACTION_CREATE);
	}
}
