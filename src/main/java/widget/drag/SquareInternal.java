/*
 * Arranges SquareCell wrappers in a grid of mColumn columns separated by mGap pixels, with each
 * cell's height set by the mCellX:mCellY ratio. The cell list and the child views are kept in the
 * same order, and layout places cells row by row in that order. During a drag, the parent feeds
 * pointer positions to onDrag, which hit-tests the cells and swaps the dragged cell with the one
 * under the pointer. The swap then triggers a new layout, and each moved wrapper animates itself.
 */
package widget.drag;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 布局根容器,负责管理单元和固定行之间的拖动变换
 */
public class SquareInternal extends AbstractSquareInteral {

	/**
	 * Kept in the same order as the child views: adds and swaps change both lists at the same
	 * index, and removeCellAt relies on that.
	 */
	private List<SquareCell> mCells;

	private SquareChildWrapper mDraggedView;
	/**
	 * The wrapper last found under the pointer; onDrag reuses it until the point leaves its
	 * bounds.
	 */
	private SquareChildWrapper mDragOverView;
	private SquareChildWrapper mFocusView;
	private int mGap;
	private int mColumn;

	/**
	 * 单元格的宽高比
	 */
	private int mCellX = 1, mCellY = 1;

	public SquareInternal(Context context) {
		super(context);
		mCells = new ArrayList<SquareCell>();
		// Children may draw past their own bounds, so moving cells stay visible while their
		// animations run.
		setClipChildren(false);
	}

	@Override
	public void setGap(int gap) {
		if (gap < 0) {
			throw new IllegalArgumentException("gap < 0:" + gap);
		}
		if (mGap != gap) {
			mGap = gap;
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void setColumn(int column) {
		if (column < 1) {
			// onMeasure and onLayout divide by mColumn, which starts at 0, so setColumn must be
			// called before the first measure.
			throw new IllegalArgumentException("column < 1:" + column);
		}
		if (mColumn != column) {
			mColumn = column;
			requestLayout();
			invalidate();
		}
	}

	@Override
	public void setCellAspectRatio(int cellX, int cellY) {
		if (cellX <= 0 || cellY <= 0) {
			throw new IllegalArgumentException("cellX:" + cellX + ", cellY:" + cellY);
		}
		if (mCellX != cellX || mCellY != cellY) {
			mCellX = cellX;
			mCellY = cellY;
			requestLayout();
			invalidate();
		}
	}

	@Override
	public int getCellCount() {
		return mCells.size();
	}

	@Override
	public int getCellIndex(SquareCell cell) {
		return mCells.indexOf(cell);
	}

	public int getRowIndex(SquareRow row) {
		return 0;
	}

	@Override
	public SquareCell getCellAt(int cellIndex) {
		return mCells.get(cellIndex);
	}

	@Override
	protected void setFocusView(SquareChildWrapper view) {
		mFocusView = view;
	}

	@Override
	protected SquareChildWrapper getFocusView() {
		return mFocusView;
	}

	@Override
	public void addCell(int cellIndex, SquareCell newCell) {
		mCells.add(cellIndex, newCell);
		addView(newCell, cellIndex);
	}

	@Override
	public void addCell(SquareCell newCell) {
		mCells.add(newCell);
		addView(newCell);
	}

	public void addFixedRow(int rowIndex, SquareRow row) {
	}

	@Override
	public void removeCell(SquareCell cell) {
		removeCellAt(mCells.indexOf(cell));
	}

	@Override
	public void removeCellAt(int cellIndex) {
		removeViewAt(cellIndex);
		mCells.remove(cellIndex);
	}

	@Override
	public void clearCell() {
		mCells.clear();
		removeAllViews();
	}

	@Override
	public View[] getAllViewUnit() {
		// Entries follow cell order; an entry is null for a cell without a content view.
		View[] all = new View[mCells.size()];
		int j = mCells.size();
		for (int i = 0; i < j; i++) {
			all[i] = mCells.get(i).getContentView();
		}
		return all;
	}

	@Override
	public void startDrag(SquareChildWrapper draggedView) {
		View content = draggedView.getContentView();
		if (content instanceof Draggable) {
			// onDragStart and onDragStop act on this wrapper, so they are valid only after a
			// startDrag that reached this line.
			mDraggedView = draggedView;
			((SquareView) getParent()).startDrag((Draggable) content);
		}
	}

	@Override
	public void onDragStart(Draggable draggable) {
		mDraggedView.onDragStart();
	}

	@Override
	public void onDragStop() {
		mDraggedView.onDragStop();
		mDraggedView = null;
	}

	@Override
	public void onDrag(int x, int y) {
		// The hit-test runs again only once the point leaves the last hovered view, so a swap
		// fires once per entry into a cell rather than on every move event.
		if (mDragOverView == null || x < mDragOverView.getLeft() || x > mDragOverView.getRight()
				|| y < mDragOverView.getTop() || y > mDragOverView.getBottom()) {
			mDragOverView = null;
			SquareChildWrapper v = (SquareChildWrapper) getPointToChildIndex(x, y);
			if (v != null && v.getContentView() instanceof Draggable) {
				mDragOverView = v;
			}
			// Hovering over the dragged cell itself, or over a child that is not a Draggable cell,
			// changes nothing.
			if (mDragOverView != null && mDragOverView != mDraggedView) {
				View content = mDragOverView.getContentView();
				if (content instanceof Draggable && mDraggedView instanceof SquareCell
						&& mDragOverView instanceof SquareCell) {
					adjustCells((SquareCell) mDraggedView, (SquareCell) mDragOverView);
				}
			}
		}
	}

	/**
	 * 交换两个单元格,必须直接是父子关系
	 * 
	 * @param dragged
	 * @param dragOver
	 */
	private void adjustCells(SquareCell dragged, SquareCell dragOver) {
		// Example: for cells [A,B,C], dragging C (2) over A (0) removes index 2 and then index 0,
		// leaving [B]. Inserting C at 0 and A at 2 gives [C,B,A].
		int draggedIndex = indexOfChild(dragged);
		int dragOverIndex = indexOfChild(dragOver);
		int draggedCellIndex = mCells.indexOf(dragged);
		int dragOverCellIndex = mCells.indexOf(dragOver);
		// The higher index is removed first so the lower index still refers to the same element.
		if (draggedIndex > dragOverIndex) {
			mCells.remove(draggedCellIndex);
			mCells.remove(dragOverCellIndex);
			mCells.add(dragOverCellIndex, dragged);
			mCells.add(draggedCellIndex, dragOver);

			// detachViewFromParent and attachViewToParent reorder the children without a full
			// removeView/addView, keeping child order equal to mCells order.
			detachViewFromParent(draggedIndex);
			detachViewFromParent(dragOverIndex);
			attachViewToParent(dragged, dragOverIndex, null);
			attachViewToParent(dragOver, draggedIndex, null);
		} else {
			mCells.remove(dragOverCellIndex);
			mCells.remove(draggedCellIndex);
			mCells.add(draggedCellIndex, dragOver);
			mCells.add(dragOverCellIndex, dragged);

			detachViewFromParent(dragOverIndex);
			detachViewFromParent(draggedIndex);
			attachViewToParent(dragOver, draggedIndex, null);
			attachViewToParent(dragged, dragOverIndex, null);
		}

		// The next layout gives both cells new bounds, which starts each one's move animation in
		// its own onLayout.
		requestLayout();
		invalidate();
	}

	@Override
	View getPointToChildIndex(int x, int y) {
		View view = null;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// Edges are inclusive, so a point on a shared border goes to the earlier child; with a
			// positive gap, points inside a gap give null.
			if (x >= child.getLeft() && x <= child.getRight() && y >= child.getTop() && y <= child.getBottom()) {
				view = child;
				break;
			}
		}
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childCount = getChildCount();
		int mode = MeasureSpec.getMode(widthMeasureSpec);
		int sizeWidth = 0;
		switch (mode) {
		case MeasureSpec.EXACTLY:
			sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
			break;
		case MeasureSpec.UNSPECIFIED:
			int maxChildWidth = 0;
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
			}
			if (maxChildWidth <= 0) {
				sizeWidth = 0;
			} else {
				// Example: widest child 80, gap 10 and 3 columns give (10+80)*3-10 = 260 plus
				// horizontal padding.
				sizeWidth = getPaddingLeft() + getPaddingRight() + (mGap + maxChildWidth) * mColumn - mGap;

 			}
			break;
		case MeasureSpec.AT_MOST:
			sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
			break;
		}
		if (sizeWidth != 0) {
			// 计算子View的宽和高
			int childWidth = (sizeWidth - getPaddingLeft() - getPaddingRight() - (mGap * (mColumn - 1))) / mColumn;
			// Example: a width of 320, no padding, gap 10 and 3 columns give (320-20)/3 = 100; a
			// 4:3 ratio then gives a height of 75.
			int childHeight = (int) (childWidth * (float) mCellY / mCellX);

			int fixedRowWidth = sizeWidth - getPaddingLeft() - getPaddingRight();
			int sizeHeight = getPaddingTop() + getPaddingBottom();

			int cells = 0, fixedRows = 0;
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (child instanceof SquareCell) {
					cells++;
					child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
				} else if (child instanceof SquareRow) {
					fixedRows++;
					child.measure(MeasureSpec.makeMeasureSpec(fixedRowWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
					sizeHeight += child.getMeasuredHeight();
				}
			}
			// Rows are rounded up: 7 cells in 3 columns give 2+1 = 3 rows, so with height 100 and
			// gap 10 the height is 300+10*2 = 320 plus padding.
			int singleRows = cells / mColumn + (cells % mColumn == 0 ? 0 : 1);
			sizeHeight += childHeight * singleRows;// 单行
			sizeHeight += mGap * (singleRows + fixedRows - 1);// 间隔

			setMeasuredDimension(resolveSize(sizeWidth, widthMeasureSpec), resolveSize(sizeHeight, heightMeasureSpec));
		} else {
			setMeasuredDimension(0, 0);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int initLeft = getPaddingLeft();
		int initRight = getPaddingRight();
		int currentTop = getPaddingTop();

		// Same width formula as onMeasure, applied to the measured width so cells match the sizes
		// they were measured with.
		int childWidth = (getMeasuredWidth() - initLeft - initRight - (mGap * (mColumn - 1))) / mColumn;
		int childHeight = (int) (childWidth * (float) mCellY / mCellX);
		int currentColumn = 0;

		int size = mCells.size();
		for (int i = 0; i < size; i++) {
			SquareCell child = mCells.get(i);
			// The left edge advances one cell plus one gap per column: column 2 with width 100 and
			// gap 10 starts at padding+220.
			int currentLeft = initLeft + (mGap + childWidth) * currentColumn;
			child.layout(currentLeft, currentTop, currentLeft + childWidth, currentTop + childHeight);

			// 自增单元格坐标
			currentColumn++;

			// 一行已排满,进入下一行
			if (currentColumn >= mColumn) {
				currentColumn = 0;
				// A row ends after mColumn cells, and the next row starts one cell height plus one
				// gap lower.
				currentTop += mGap + childHeight;
			}

		}

		if (currentColumn != 0) {
			// 加上行间距
			currentTop += mGap + childHeight;
		}
	}

}
