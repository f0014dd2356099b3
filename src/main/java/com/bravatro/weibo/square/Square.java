package com.bravatro.weibo.square;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class Square extends ViewGroup {
	public static final int MODE_NORMAL = 0;
	public static final int MODE_EDIT = 1;
	
	/* current square mode */
	private int mCurrentMode = MODE_NORMAL;
	
	/* the GAP between SquareRows, in pixels */
	private int mGap = 0;
			
	/* record the latest location of Thumb */
	private int mThumbLocation[] = new int[2];
	
	/* record all SquareRows */
	private SquareRow[] mSquareRows;
	/**
	 * Any add, remove, reorder or visibility change must set this flag. Otherwise getRowAt and
	 * getRowCount return a stale row list.
	 */
	private boolean mSquareRowsDirty = true;
	
	/* the SquareRow which is being dragged */
	private SquareRow mDruggedRow;
	/* the realtime location of Thumb */
	private Rect mThumbRect;
	/* the user's limitation of Thumb */
	private Rect mDrugBound;
	/* the location of other SquareRows (calculated by middle lines) */
	private int[] mMiddleLines;
	/* the Thumb image of dragged SquareRow */
	private Thumb mThumb;
	/* indicates whether user is dragging now */
	private boolean mDrugging;
	
	private SquareBox.OnUserActionListener mOnUserActionListener;
	private OnSquareModeChangeListener mOnSquareModeChangeListener; 
	
	public interface Thumb {
		Drawable getDrawable();
		void dispose();
	}
	
	public interface OnSquareModeChangeListener {
		void onSquareModeChange(Square square, int newMode);
	}
	
	public void setOnUserActionListener(SquareBox.OnUserActionListener listener) {
		mOnUserActionListener = listener;
		updateListenerForAllSquareBoxes();
	}
	
	public void setOnSquareModeChangeListener(OnSquareModeChangeListener listener) {
		mOnSquareModeChangeListener = listener;
	}
	
	private void updateListenerForAllSquareBoxes() {
		int rCount = getRowCount();
		for(int i=0; i<rCount; i++) {
			SquareRow row = getRowAt(i);
			int bCount = row.getSquareBoxCount();
			for(int j=0; j<bCount; j++) {
				SquareBox box = row.getSquareBoxesAt(j);
				box.setOnUserActionListener(mOnUserActionListener);
			}
		}
	}
	
	public void updateListenerForSquareRow(SquareRow row, boolean on) {
		int boxes = row.getSquareBoxCount();
		for(int j=0; j<boxes; j++) {
			SquareBox box = row.getSquareBoxesAt(j);
			box.setOnUserActionListener(on ? mOnUserActionListener : null);
		}
	}
	
	public void updateListenerForSquareBox(SquareBox box, boolean on) {
		box.setOnUserActionListener(on ? mOnUserActionListener : null);
	}
	
	public Square(Context context) {
		super(context);
		initialize();
	}

	public Square(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public Square(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	/**
	 * 构造函数和XML配置初始化函数
	 */
	private void initialize() {
		// setup hierarchy change listener
		this.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
			@Override
			public void onChildViewAdded(View parent, View child) {
				// Only SquareRow children are allowed, and onChildViewRemoved and
				// updateRowsIfDirty rely on this when they cast.
				if (!(child instanceof SquareRow))
					throw new IllegalArgumentException("only SquareRow can be added to a Square");
				SquareRow row = (SquareRow) child;
				// set up the only one RowSelectedListener for SquareRow, which is this Square
				row.setOnRowSelectedListener(new SquareRow.OnRowSelectedListener() {
					@Override
					public boolean onRowSelected(SquareRow row) {
						return Square.this.onRowSelected(row);
					}
				});
				// Spacing comes from this Square's gap, not row padding.
				row.setPadding(0,0,0,0);
				row.setGap(Square.this.mGap);
				Square.this.onRowAddOrRemove(row, true);
			}
			@Override
			public void onChildViewRemoved(View parent, View child) {
				SquareRow row = (SquareRow) child;
				row.setOnRowSelectedListener(null);
				Square.this.onRowAddOrRemove(row, false);
			}
		});
	}
	
	public Square setGap(int gap) {
		if(gap<0)
			throw new IllegalArgumentException("gap should be positive");
		if(mGap!=gap) {
			mGap = gap;
			int rCount = getRowCount();
			for(int i=0;i<rCount;i++)
				getRowAt(i).setGap(mGap);
			requestLayout();
		}
		return this;
	}
	
	public int getGap() { return mGap; }

	public void addRow(SquareRow row, boolean addToTop) {
		if(row==null)
			throw new IllegalArgumentException("Square row is null");
		if(addToTop)
			addView(row, 0);
		else
			addView(row);
		mSquareRowsDirty = true;
	}

	public void removeRow(SquareRow row) {
		removeView(row);
		mSquareRowsDirty = true;
	}
	
	public SquareRow getRowAt(int n) {
		updateRowsIfDirty();
		// An out-of-range index returns null instead of throwing.
		if(n>=0 && n<mSquareRows.length)
			return mSquareRows[n];
		return null;
	}
	
	public int getRowCount() {
		updateRowsIfDirty();
		return mSquareRows.length;
	}
	
	public void rowVisibilityChanged(SquareRow row) {
		row.onSquareModeChange(mCurrentMode);
		mSquareRowsDirty = true;
	}
	
	// only called internally
	public void onRowAddOrRemove(SquareRow row, boolean added) {
		updateListenerForSquareRow(row, added);
		if(added)
			row.onSquareModeChange(mCurrentMode);
		mSquareRowsDirty = true;
	}
	
	private void updateRowsIfDirty() {
		if(!mSquareRowsDirty)
			return;
		List<SquareRow> list = new ArrayList<SquareRow>();
		
		int count = getChildCount();
		for(int i=0; i<count; i++) {
			View child = getChildAt(i);
			// only take all VISIBLE SquareRows into consideration
			if(child.getVisibility()!=View.GONE)
				list.add((SquareRow) child);
		}
		
		mSquareRows = new SquareRow[list.size()];
		list.toArray(mSquareRows);
		mSquareRowsDirty = false;
	}
	
	/**
	 * Entered on a row's long selection. The thumb is first placed at the last ACTION_DOWN point,
	 * which onInterceptTouchEvent recorded.
	 */
	private boolean onRowSelected(SquareRow row) {
		changeMode(MODE_EDIT);
		onDrugStart(row);
		onDrugging(mThumbLocation[0], mThumbLocation[1], mDruggedRow);
		return true;
	}
	
	public void changeMode(int newMode) {
		if(mCurrentMode!=newMode) {
			mCurrentMode = newMode;
			onModeChanged(mCurrentMode);
			if(mOnSquareModeChangeListener!=null)
				mOnSquareModeChangeListener.onSquareModeChange(this, mCurrentMode);
		}
	}
	
	public int getMode() { return mCurrentMode; }
	
	private void onModeChanged(int newMode) {
		int rCount = getRowCount();
		for(int i=0; i<rCount; i++) {
			SquareRow row = getRowAt(i);
			row.onSquareModeChange(newMode);
		}
	}
	
	private void onDrugStart(SquareRow row) {
		// disallow this Square's parent to intercept the touch event
		if(getParent()!=null)
			getParent().requestDisallowInterceptTouchEvent(true);
		mDruggedRow = row;
		// INVISIBLE rather than GONE, so the row keeps its slot in layout and in the row cache.
		mDruggedRow.setVisibility(View.INVISIBLE);
		mThumb = row.getThumb();
		// try to link this Square to its parent scroller, find the ScrollView first
		ViewParent parent = getParent();
		if(parent!=null && parent instanceof android.widget.ScrollView)
			parent = (android.widget.ScrollView) parent;
		else
			parent = null;
		// The drag bound is the visible area in this Square's coordinates. With a ScrollView
		// parent it is the scrolled viewport: scrolled to y=300 with height 800 gives top 300 and
		// bottom 1100. Without one, it is this Square's own size.
		mDrugBound = new Rect();
		mDrugBound.left = parent!=null ? ((android.widget.ScrollView) parent).getScrollX() : 0;
		mDrugBound.top = parent!=null ? ((android.widget.ScrollView) parent).getScrollY() : 0;
		mDrugBound.right = mDrugBound.left + (parent!=null ? ((android.widget.ScrollView) parent).getWidth() : getWidth());
		mDrugBound.bottom = mDrugBound.top + (parent!=null ? ((android.widget.ScrollView) parent).getHeight() : getHeight());
		mDrugging = true;
		invalidate();
		// Drag actions are reported with a null box.
		if(mOnUserActionListener!=null)
			mOnUserActionListener.onUserAction(null, SquareBox.USER_ACTION_DRAG);
	}
	
	/**
	 * Undoes onDrugStart and clears the cached middle lines, so the next drag measures afresh.
	 */
	private void onDrugEnd() {
		// allow this Square's parent to intercept the touch event
		if(getParent()!=null)
			getParent().requestDisallowInterceptTouchEvent(false);
		if(mDruggedRow!=null) {
			mDruggedRow.setVisibility(View.VISIBLE);
			mDruggedRow = null;
		}
		requestParentScrollStop();
		if(mThumb!=null) { 
			mThumb.dispose();
			mThumb = null;
		}
		mMiddleLines = null;
		mThumbRect = null;
		mDrugging = false;
		this.invalidate(); // erase the thumb from screen
	}	
	
	/**
	 * Called when a row is selected for dragging and on MOVE events while dragging.
	 * 拖动时的主处理函数
	 * @param x The current X in touch model
	 * @param y The current Y in touch model
	 * @param row SquareRow being dragged
	 * @return <code>true</code> if the method has indeed done something, <code>false</code> otherwise 
	 */
	private boolean onDrugging(float x, float y, SquareRow row) {
		// The position is read from mThumbLocation, so callers must store the touch point there
		// before calling.
		final Rect last = mThumbRect;
		mThumbRect = new Rect();
		final int w = row.getWidth();
		final int h = row.getHeight();
		
		// Centre the thumb on the touch point but keep it inside the bound. Example: w=100, bound
		// 0..480. Touching x=30 gives left 0, x=460 gives 380, and x=200 gives 150. Math.max keeps
		// the thumb at the left edge when the row is wider than the bound.
		if(mThumbLocation[0] < mDrugBound.left+w/2)
			mThumbRect.left = mDrugBound.left;
		else if(mThumbLocation[0] > mDrugBound.right-w/2)
			mThumbRect.left = Math.max(mDrugBound.left, mDrugBound.right-w);
		else
			mThumbRect.left = mThumbLocation[0]-w/2;
		
		// The vertical position is clamped the same way. Touching within h/2 of the top or bottom
		// edge starts parent auto-scroll in that direction, and the middle area stops it.
		if(mThumbLocation[1] < mDrugBound.top+h/2) {
			mThumbRect.top = mDrugBound.top;
			requestParentScrollStart(true);
		}
		else if(mThumbLocation[1] > mDrugBound.bottom-h/2) {
			mThumbRect.top = Math.max(mDrugBound.top, mDrugBound.bottom-h);
			requestParentScrollStart(false);
		}
		else {
			mThumbRect.top = mThumbLocation[1]-h/2;
			requestParentScrollStop();
		}
		
		mThumbRect.right = mThumbRect.left+w;
		mThumbRect.bottom = mThumbRect.top+h;
		// invalidate the area where the thumb locates
		invalidate(mThumbRect);
		// Invalidate the old rectangle too, otherwise the previous thumb image stays on screen.
		if(last!=null && !mThumbRect.equals(last))
			invalidate(last);

		// check whether layout is needed
		if(layoutSquareRows(row))
		{
			requestLayout();
			invalidate();
		}
		
		return true;
	}
	
	/**
	 * Called by onDrugging only.
	 * 拖动时到达拖动区边缘，调用父容器自动上下滚动
	 * @param upOrDown 是否向上, 即true表示自动向上滚动, false表示自动向下滚动
	 */
	private void requestParentScrollStart(boolean upOrDown)
	{
		ViewParent parent = getParent();
		// Auto-scroll only works under a SquareScrollView. A plain ScrollView still sets the bound
		// but never scrolls on its own.
		if(parent!=null && parent instanceof SquareScrollView)
			parent = (SquareScrollView) parent;
		else
			parent = null;

		if(parent!=null)
			((SquareScrollView) parent).autoScrollStart(upOrDown);
	}
	
	/**
	 * Called by onDrugging and onDrugEnd.
	 * 拖动停止自动上下滚动
	 */
	private void requestParentScrollStop()
	{
		ViewParent parent = getParent();
		if(parent!=null && parent instanceof SquareScrollView)
			parent = (SquareScrollView) parent;
		else
			parent = null;
		
		if(parent!=null)
			((SquareScrollView) parent).autoScrollStop();
	}
	
	/**
	 * Called with the parent's new and old scroll offsets. The thumb and the bound shift by the
	 * same delta, so the thumb stays under the finger while the content scrolls and rows can
	 * reorder.
	 */
	public void onParentScrolled(int scrollX, int scrollY, int oldX, int oldY) {
		if(mDrugging==false || mThumbRect==null)
			return;
		final Rect last = new Rect(mThumbRect);
		mThumbRect.offset(scrollX-oldX, scrollY-oldY);
		invalidate(mThumbRect); // invalidate new thumb rect
		invalidate(last); // invalidate old thumb rect
		
		mDrugBound.offset(scrollX-oldX, scrollY-oldY);
		
		if(layoutSquareRows(mDruggedRow)) {
			requestLayout();
			invalidate();
		}
	}
	
	/**
	 * Called internally when user is dragging a SquareBox, 
	 * which MUST be done only when the SquareRow passed is one of the LAYOUTED children of this Square.
	 * @param row The SquareRow being dragged
	 * @return <code>true</code> if the orders of all SquareRows have been changed, <code>false</code> otherwise
	 */
	private boolean layoutSquareRows(SquareRow row) {
		final int count = getChildCount();
		final int idx = indexOfChild(row);
		if(idx<0)
			return false; // not in any hierarchy of this Square
		
		// Middle lines are indexed by child index, GONE children included. Their entries stay 0,
		// and 0 is then read as "skip". The lines are cached until the order changes or the drag
		// ends.
		if(mMiddleLines==null) {
			mMiddleLines = new int[count];
			for(int i=0; i<mMiddleLines.length; i++) {
				View child = getChildAt(i);
				if(child.getVisibility()!=View.GONE)
					mMiddleLines[i] = child.getTop()+child.getHeight()/2;
			}
		}
		
		// to see whether the whole order MAY BE changed
		int newIdx = 0; // first visible row
		// Scan rows top to bottom for the dragged row's new index. A row above the old index whose
		// middle line is below the thumb top takes its place. For a row below it, if its middle
		// line is at or below the thumb bottom, the dragged row goes just before it. If neither
		// happens, the last visible index wins. Example: rows 100 px tall with middles 50,150,250,
		// dragging index 0 with the thumb at 120..220 gives new index 1.
		for(int i=0; i<mMiddleLines.length; i++) {
			if(mMiddleLines[i]==0) // invisible row
				continue;
			newIdx = i;
			if(i<idx && mMiddleLines[i]>mThumbRect.top)
				break; // should be above first, whatever
			if(i>idx && mMiddleLines[i]>=mThumbRect.bottom) {
				newIdx-=1; // ahead of the one which orignal top > new bottom
				break;
			}
		}
		
		if(newIdx!=idx)
		{
			// Moving the row with detach/attach keeps the same view. The cached lines and rows are
			// then reset so both are rebuilt from the new order.
			detachViewFromParent(idx);
			attachViewToParent(row, newIdx, null);
			mMiddleLines = null;
			mSquareRowsDirty = true;
			return true; // REALLY changed!
		}
		else
			return false; // not changed
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// ACTION_DOWN only records the point. Once dragging, MOVE events are taken from the child
		// rows, and UP or CANCEL ends the drag.
		switch(ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if(mDrugging) {
				mThumbLocation[0] = (int) ev.getX();
				mThumbLocation[1] = (int) ev.getY();
				onDrugging(mThumbLocation[0], mThumbLocation[1], mDruggedRow);
				return true; // intercept the touch event
			}
			break;
		case MotionEvent.ACTION_DOWN:
			mThumbLocation[0] = (int) ev.getX();
			mThumbLocation[1] = (int) ev.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(mDrugging) 
				onDrugEnd();
			break;
		}
		return false;
	}

	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if(mDrugging) {
				int x = (int) ev.getX();
				int y = (int) ev.getY();
				// Identical points are skipped to avoid a needless redraw.
				if(mThumbLocation[0]!=x || mThumbLocation[1]!=y) {
					mThumbLocation[0] = x;
					mThumbLocation[1] = y;
					onDrugging(mThumbLocation[0], mThumbLocation[1], mDruggedRow);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(mDrugging)
				onDrugEnd();
			break;
		}
		
		return super.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The thumb is drawn after the children so it appears on top.
		super.dispatchDraw(canvas); // draw other sub-views first
		if(mDrugging && mThumb!=null)
			drawThumb(canvas);
	}
			
	protected void drawThumb(Canvas canvas) {
		final Drawable image = mThumb.getDrawable();
		if(image!=null) {
			int save = canvas.save();
			image.setBounds(mThumbRect);
			image.draw(canvas);
			canvas.restoreToCount(save);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0, height = 0;
		int specMode = MeasureSpec.getMode(widthMeasureSpec);
		int specSize = MeasureSpec.getSize(widthMeasureSpec);
		switch(specMode)
		{
		case MeasureSpec.EXACTLY: // fill-parent
			width = specSize;
			break;
		case MeasureSpec.AT_MOST: // wrap-content
			width = specSize;
			break;
		case MeasureSpec.UNSPECIFIED: // unspecified
			// Default width in pixels when the parent gives no limit.
			width = 200; // use a default size
			break;
		}
		// Example: rows of 100 and 120 with gap 10 give 100+10+120+10-10 = 240 before padding.
		int rCount = getRowCount();
		for(int i=0 ; i<rCount ; i++) {
			SquareRow row = getRowAt(i);
			// use exact width specification
			row.measure(
					MeasureSpec.makeMeasureSpec(width-getPaddingLeft()-getPaddingRight(),
							MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0,
							MeasureSpec.UNSPECIFIED)); 
			height += row.getMeasuredHeight();
			// and the gap between each SquareRow
			height += mGap;
		}
		// discard the last gap
		height -= mGap;
		height += (getPaddingTop()+getPaddingBottom());
		
		setMeasuredDimension(
				resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int rCount = getRowCount();
		int pos = getPaddingTop(); // Start from padding top
		for(int i=0 ; i<rCount ; i++) 
		{
			SquareRow row = getRowAt(i);
			int height = row.getMeasuredHeight();
			int width = row.getMeasuredWidth();
			row.layout(getPaddingLeft(), pos, getPaddingLeft()+width, pos+height);
			pos += (height+mGap); // and left space between SquareRows
		}
	}
}
