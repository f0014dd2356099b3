/*
 * An abstract tile that fills itself with a content view built by a subclass, then lays optional
 * delete and edit image buttons and a title label on top of it. Whether the buttons show depends
 * on the owning square's mode together with the editable and removable flags, so every setter that
 * changes one of these reruns updateButtons. Clicks on the box and on both buttons all go to
 * onClick, which turns them into action codes for one listener. A long-click listener set on the
 * box is passed to the buttons that exist then and to any created later.
 */
package com.bravatro.weibo.square;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravatro.weibo.R;

/**
 * A SquareBox is an item of a SquareRow, which may contain one or more buttons such as edit and delete.
 */
public abstract class SquareBox extends RelativeLayout implements View.OnClickListener {
	private boolean mShowTitle = true;
	private String mTitle;
	private int[] mPaddingTitle = new int[4];
	private boolean mRemovable = true;
	private boolean mEditable = true;
	/**
	 * Integer.MIN_VALUE matches neither mode, so the first onSquareModeChange call always counts
	 * as a change and runs updateButtons, even for MODE_NORMAL (0).
	 */
	private int mSquareMode = Integer.MIN_VALUE;
	
	private View mBoxView;
	private TextView mTitleView;
	private ImageView mDeleteButton;
	private ImageView mEditButton;
	
	protected OnLongClickListener mOnLongClickListener;
	protected OnUserActionListener mOnUserActionListener;
	
	public static final int USER_ACTION_DELETE = 1;
	public static final int USER_ACTION_EDIT = 2;
	public static final int USER_ACTION_CREATE = 3;
	public static final int USER_ACTION_SELECT = 4;
	public static final int USER_ACTION_DRAG = 5;
	
	public interface OnUserActionListener {
		boolean onUserAction(SquareBox box, int action);
	}
	
	public void setOnUserActionListener(OnUserActionListener listener) {
		mOnUserActionListener = listener;
	}

	public boolean isRemovable() { return mRemovable; }
	public SquareBox setRemovable(boolean removable) {
		if(mRemovable!=removable) {
			mRemovable = removable;
			updateButtons();
		}
		return this;
	}
	
	public boolean isEditable() { return mEditable; }
	public SquareBox setEditable(boolean editable) {
		if(mEditable!=editable) {
			mEditable = editable;
			updateButtons();
		}
		return this;
	}
	
	
	/**
	 * Called when the owner Square's mode changes
	 * @param newMode the new mode
	 */
	public void onSquareModeChange(int newMode) {
		if(mSquareMode!=newMode) {
			mSquareMode = newMode;
			updateButtons();
		}
	}
	
	private void updateButtons() {
		// Delete needs edit mode, editable and removable, while edit needs only edit mode and
		// editable; for example, in MODE_EDIT with editable true and removable false, delete is
		// GONE and edit is VISIBLE.
		if(mDeleteButton!=null)
			mDeleteButton.setVisibility(mSquareMode==Square.MODE_EDIT && mEditable && mRemovable ? VISIBLE : GONE);
		if(mEditButton!=null)
			mEditButton.setVisibility(mSquareMode==Square.MODE_EDIT && mEditable ? VISIBLE : GONE);
	}
	
	protected abstract View makeBoxView();

	public SquareBox(Context context) {
		super(context);
		setBackgroundColor(0xFFFFFFFF);
		// This runs inside SquareBox's constructor, before a subclass's field initializers and
		// constructor body, so makeBoxView cannot rely on the subclass's own fields; a null result
		// adds no content view.
		mBoxView = makeBoxView();
		if(mBoxView!=null)
		{
			LayoutParams param = new LayoutParams(
					LayoutParams.FILL_PARENT,
					LayoutParams.FILL_PARENT);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			addView(mBoxView, param);
		}
		/* set up delete and edit button */
		setDeleteButtonDrawable(getResources().getDrawable(R.drawable.square_edit_del));
		// Buttons created here keep the ImageView default visibility until the first
		// onSquareModeChange runs updateButtons.
		setEditButtonDrawable(getResources().getDrawable(R.drawable.square_edit_conf));
		/* set up click listeners by default */
		this.setOnClickListener(this);
	}
	
	public void setDeleteButtonDrawable(Drawable image) {
		// A null drawable detaches the button's listeners and removes it. A non-null drawable
		// creates the button on first use and afterwards only swaps its image.
		if(image==null) {
			if(mDeleteButton!=null) {
				mDeleteButton.setOnClickListener(null);
				mDeleteButton.setOnLongClickListener(null);
				removeView(mDeleteButton);
				mDeleteButton = null;
			}
		}
		else {
			if(mDeleteButton==null) {
				mDeleteButton = new ImageView(getContext());
				mDeleteButton.setPadding(10, 10, 24, 24);
				LayoutParams param = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				param.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				addView(mDeleteButton, param);
				mDeleteButton.setOnClickListener(this);
				// This may be null at construction; setOnLongClickListener later pushes its
				// listener to existing buttons.
				mDeleteButton.setOnLongClickListener(mOnLongClickListener);
			}
			mDeleteButton.setImageDrawable(image);
		}
	}
	
	public void setEditButtonDrawable(Drawable image) {
		if(image==null) {
			if(mEditButton!=null) {
				mEditButton.setOnClickListener(null);
				mEditButton.setOnLongClickListener(null);
				removeView(mEditButton);
				mEditButton = null;
			}
		}
		else {
			if(mEditButton==null) {
				mEditButton = new ImageView(getContext());
				LayoutParams param = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.CENTER_IN_PARENT);
				addView(mEditButton, param);
				mEditButton.setOnClickListener(this);
				mEditButton.setOnLongClickListener(mOnLongClickListener);
			}
			mEditButton.setImageDrawable(image);
		}
	}
	
	public SquareBox setTitle(String text) {
		// Null is compared by hand because equals cannot be called on a null mTitle; for example,
		// mTitle "a" with text null gives !"a".equals(null), which is true, so the title is
		// updated.
		if(mTitle==null && text!=null || mTitle!=null && !mTitle.equals(text)) {
			mTitle = text;
			updateTitleInLayout();
		}
		return this;
	}
	
	public String getTitle() { return mTitle; }
	
	/**
	 * Set whether the title should be shown.
	 * Please note that no matter how this property is set, the title won't be shown if <code>getTitle</code> returns null.
	 * @param show Whether the title should be shown.
	 */
	public SquareBox setShowTitle(boolean show) {
		if(mShowTitle!=show) {
			mShowTitle = show;
			updateTitleInLayout();
		}
		return this;
	}
	
	public boolean isShowTitle() { return mShowTitle; }
	
	/**
	 * These values are copied into the title view only when it is created in updateTitleInLayout,
	 * so they do not reach a view that already exists.
	 */
	public SquareBox setPaddingTitle(int left, int top, int right, int bottom) {
		mPaddingTitle[0] = left;
		mPaddingTitle[1] = top;
		mPaddingTitle[2] = right;
		mPaddingTitle[3] = bottom;
		return this;
	}
	
	/**
	 * The label is created on the first shown non-null title and reused afterwards; it is removed
	 * only when showing is turned off.
	 */
	private void updateTitleInLayout() {
		if(mShowTitle && mTitle!=null) {
			if(mTitleView==null) {
				mTitleView = new TextView(getContext());
				mTitleView.setTextColor(getResources().getColor(R.color.white));
				mTitleView.setBackgroundColor(getResources().getColor(R.color.gray_lucid5));
				mTitleView.setPadding(mPaddingTitle[0], mPaddingTitle[1],
						mPaddingTitle[2], mPaddingTitle[3]);
				mTitleView.setGravity(Gravity.RIGHT);
				LayoutParams param = new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				addView(mTitleView, param);
			}
			mTitleView.setText(mTitle);
		}
		else if(mShowTitle==false && mTitleView!=null) {
			removeView(mTitleView);
			mTitleView = null;
		}
	}
	
	@Override
	public void setOnLongClickListener(OnLongClickListener l) {
		// The super call keeps long clicks on the box itself working, and the stored copy is what
		// new buttons receive.
		super.setOnLongClickListener(l);
		mOnLongClickListener = l;
		if(mEditButton!=null)
			mEditButton.setOnLongClickListener(mOnLongClickListener);
		if(mDeleteButton!=null)
			mDeleteButton.setOnLongClickListener(mOnLongClickListener);
	}
	
	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		ViewParent parent = getParent();
		// Only a SquareRow parent is told about the change; any other parent is ignored.
		if(parent!=null && parent instanceof SquareRow)
			((SquareRow) parent).squareBoxVisibilityChanged(this);
		super.onVisibilityChanged(changedView, visibility);
	}

	@Override
	public void onClick(View v) {
		// In edit mode a button click reports delete or edit, and a click on the box body reports
		// nothing. In normal mode any click, whether on the box or on a button, reports select.
		if(mOnUserActionListener!=null) {
			if(v==mDeleteButton && mSquareMode==Square.MODE_EDIT)
				mOnUserActionListener.onUserAction(this, USER_ACTION_DELETE);
			if(v==mEditButton && mSquareMode==Square.MODE_EDIT)
				mOnUserActionListener.onUserAction(this, USER_ACTION_EDIT);
			if(mSquareMode==Square.MODE_NORMAL)
				mOnUserActionListener.onUserAction(this, USER_ACTION_SELECT);
		}
	}
}
