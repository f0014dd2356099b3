/*
 * Shows a dialog that previews row layout types, two per row, each drawn by a RowTypeView as grey
 * cell rectangles centred in a card. Tapping a card passes its type to the listener, if one is
 * set, and always dismisses the dialog. The listener is read at tap time, so it can be set at any
 * point before the tap.
 */
package com.bravatro.weibo.square;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 列出所有选择，让用户选择想要显示的义务框行风格
 * 
 */
public class RowTypeChooser {
	/** 每项高度与宽度之比 */
	private float mItemRatio = 0.5f;
	
	private SquareRow.SquareRowType[] mTypes;
	private Context mContext;
	/**
	 * Kept so a card's click handler can dismiss the dialog.
	 */
	private Dialog mDialog;
	private OnRowTypeChosenListener onRowTypeChosenListener;
	public RowTypeChooser(Context context, SquareRow.SquareRowType[] types) {
		mContext = context;
		mTypes = types;
	}
	public static interface OnRowTypeChosenListener {
		/** 回调用户选中的类型 */
		void onRowTypeChosen(SquareRow.SquareRowType type);
	}
	public void setOnRowTypeChosenListener(OnRowTypeChosenListener onRowTypeChosenListener) {
		this.onRowTypeChosenListener = onRowTypeChosenListener;
	}
	/** 每行放2个，数量为奇数时用空白项补齐 */
	public void showChooseDialog() {
		LinearLayout llParent = new LinearLayout(mContext);
		llParent.setBackgroundColor(Color.WHITE);
		llParent.setOrientation(LinearLayout.VERTICAL);
		// Weight 1 makes the two cards in a row share its width equally.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT, 1);
		LinearLayout linearLayout = null;
		for (int i = 0; i < mTypes.length; i++) {
			// Every even index starts a new horizontal row, so types 0 and 1 share the first row
			// and types 2 and 3 the second.
			if (i%2 == 0) {
				linearLayout = new LinearLayout(mContext);
				linearLayout.setOrientation(LinearLayout.HORIZONTAL);
				llParent.addView(linearLayout, lp);
			}
			RowTypeView rowTypeView = new RowTypeView(mContext, mTypes[i]);
			rowTypeView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (onRowTypeChosenListener != null) {
						SquareRow.SquareRowType squareRowType = ((RowTypeView)v).getRowType();
						onRowTypeChosenListener.onRowTypeChosen(squareRowType);
					}
					if (mDialog != null) mDialog.dismiss();
				}
			});
			linearLayout.addView(rowTypeView, lp);
		}
		// With an odd count, such as 3, a blank card fills the last row so the final card keeps
		// half the width.
		if (mTypes.length%2 != 0) {
			linearLayout.addView(new RowTypeView(mContext, null), lp);
		}
		mDialog = new AlertDialog.Builder(mContext)
		.setTitle("选择行模板")
		.setNegativeButton("取消", null)
		.setView(llParent)
		.show();
	}
	
	
	private class RowTypeView extends View {
		private static final int GAP = 5;
		private Paint sPaint = new Paint();
		private SquareRow.SquareRowType mRowType;
		private SquareRow.LayoutParams[] lps;
		private int mWidthInCols = 0;
		private int mHeightInCols = 0;
		private int[] leftTop = new int[2];
		private int columnLength = 0;
		private Rect tmpRect = new Rect();

		public RowTypeView(Context context, SquareRow.SquareRowType rowType) {
			super(context);
			setRowType(rowType);
			StateListDrawable backgroud = new StateListDrawable();
			int[] selectState = new int[]{android.R.attr.state_pressed};
			// Only the pressed state gets a background colour; other states draw none.
			backgroud.addState(selectState, new ColorDrawable(0xffcacff7));
			setBackgroundDrawable(backgroud);
		}
		public void setRowType(SquareRow.SquareRowType rowType) {
			this.mRowType = rowType;
			if (mRowType != null) {
				mWidthInCols = mRowType.getColumns();
				// One layout entry per box the type shows on screen; the height in cells is the
				// largest y plus height, so boxes at y 0 with height 2 and at y 2 with height 1
				// give 3.
				lps = new SquareRow.LayoutParams[mRowType.maxVisiableOnScreen()];
				for (int i = 0; i < lps.length; i++) {
					lps[i] = mRowType.createLayoutParams(i);
					mHeightInCols = Math.max(mHeightInCols, lps[i].mYInCols+lps[i].mHeightInCols);
				}
			}else {
				// A null type makes a blank card that draws only its outer border.
				mHeightInCols = 0;
				mWidthInCols = 0;
				lps = null;
			}
		}
		public SquareRow.SquareRowType getRowType() {
			return mRowType;
		}
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			int widthMode = MeasureSpec.getMode(widthMeasureSpec);
			int size = MeasureSpec.getSize(widthMeasureSpec);
			int width;
			switch (widthMode) {
			case MeasureSpec.AT_MOST: // wrap_content
			case MeasureSpec.EXACTLY: // fixed size or match_parent
				width = size;
				break;
			case MeasureSpec.UNSPECIFIED:
			default:
				// With no width limit the card falls back to 200 pixels.
				width = 200;
				break;
			}
			// Height follows width through mItemRatio, and resolveSize keeps both within the
			// parent's constraints.
			int height = (int)(width*mItemRatio);
			setMeasuredDimension(
					resolveSize(width, widthMeasureSpec), 
					resolveSize(height, heightMeasureSpec));
		}
		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			if (mRowType != null) {
				Rect tmp = new Rect();
				// Fits the cell grid into the middle three fifths of the card: for 300 by 150 that
				// area is (60, 30, 240, 120), 180 by 90.
				findFitRect(tmp, new Rect(w/5, h/5, w*4/5, h*4/5), mWidthInCols, mHeightInCols);
				// GAP shifts the start, and onDraw takes GAP off each right and bottom edge, which
				// leaves 5-pixel spaces between cells.
				leftTop[0] = tmp.left+GAP;
				leftTop[1] = tmp.top+GAP;
				// For a 4 by 2 grid in that 180 by 90 area the fitted rect is 180 wide, giving
				// cells 45 pixels on a side.
				columnLength = Math.round((float)tmp.width()/mWidthInCols);
			}
		}
		@Override
		protected void onDraw(Canvas canvas) {
			//外边框；按下等样式由背景Drawable处理
			sPaint.setStyle(Paint.Style.STROKE);
			sPaint.setStrokeWidth(2);
			sPaint.setColor(0xffa4a4a4);
			tmpRect.set(0, 0, getWidth(), getHeight());
			canvas.drawRect(tmpRect, sPaint);
			
			if (mRowType == null) {
				//没有模板，就不要画了
			}else {
				for (int i=0;i<lps.length;i++) {
					tmpRect.left = leftTop[0] + columnLength*lps[i].mXInCols;
					tmpRect.right = tmpRect.left+ columnLength*lps[i].mWidthInCols - GAP;
					tmpRect.top = leftTop[1] + columnLength*lps[i].mYInCols;
					tmpRect.bottom = tmpRect.top+ columnLength*lps[i].mHeightInCols - GAP;
					
					// The outline is drawn first and the fill over it in the same rect, which
					// covers the inner half of the stroke.
					sPaint.setStyle(Paint.Style.STROKE);
					sPaint.setColor(0xffa4a4a4);
					canvas.drawRect(tmpRect, sPaint);
					
					sPaint.setStyle(Paint.Style.FILL);
					sPaint.setColor(0xffc7c7c7);
					canvas.drawRect(tmpRect, sPaint);
				}
			}
		}
		/**
		 * Finds the largest rect of ratio ratioW:ratioH that fits in parent and centres it. A
		 * parent wider than the ratio is limited by its height, otherwise by its width. For parent
		 * (60, 30, 240, 120) and ratio 3:1, scale is 60, the rect is 180 by 60, and dest is (60,
		 * 45, 240, 105).
		 */
		private void findFitRect(Rect dest, Rect parent, int ratioW, int ratioH) {
			int pw = parent.right-parent.left;
			int ph = parent.bottom-parent.top;
			float ratio = (float)pw/ph;
			float ratio2 = (float)ratioW/ratioH;
			int w, h;
			float scale;
			if (ratio > ratio2) {
				scale = (float)ph/ratioH;
			}else {
				scale = (float)pw/ratioW;
			}
			w = (int) (ratioW*scale);
			h = (int) (ratioH*scale);
			dest.set(parent.left+(pw-w)/2
					, parent.top+(ph-h)/2
					, parent.right-(pw-w)/2
					, parent.bottom-(ph-h)/2);
		}
	}
}
