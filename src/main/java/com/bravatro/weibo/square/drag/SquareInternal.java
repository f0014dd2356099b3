/*
 * Lays out a grid of cells, mColumn per row, with full-width fixed rows placed at chosen row
 * indices, and rearranges both while one of them is dragged. mCells holds the cell order and
 * mFixedRows maps a display row index to its fixed row. reorderChildren turns these two into child
 * order, and onMeasure and onLayout walk the same order to size and place the children. Removing
 * cells and adding rows rebuild the row keys from child order, while adding a cell leaves them as
 * they are. A drag runs through the parent SquareView: startDrag asks the parent, which calls back
 * onDragStart, then onDrag runs on each move and onDragStop at the end.
 */
package com.bravatro.weibo.square.drag;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import widget.drag.Draggable;

@SuppressWarnings("rawtypes")
class SquareInternal extends ViewGroup {

	/**
	 * Width to height ratio of each cell; 1 and 1 give square cells.
	 */
	private int mCellX = 1;
	private int mCellY = 1;
	/**
	 * Stays 0 until setColumn is called; the divisions and the modulo used in measuring, layout
	 * and row syncing need it to be at least 1.
	 */
	private int mColumn;
	private int mGap;

	/**
	 * Key is the display row index, counting both fixed rows and rows of cells, so key 1 with 3
	 * columns places the row right after the first three cells.
	 */
	private SparseArray<SquareRow> mFixedRows = new SparseArray<SquareRow>();
	private List<SquareCell> mCells = new ArrayList<SquareCell>();

	/**
	 * Last child the pointer was found over; kept so a swap happens once on entering a child, not
	 * on every move inside it.
	 */
	private SquareChildWrapper mDragOverView;
	/**
	 * Wrapper being dragged, set from onDragStart until onDragStop.
	 */
	private SquareChildWrapper mDraggedView;

	public SquareInternal(Context context) {
		super(context);

		// Lets children draw outside their own bounds.
		setClipChildren(false);
	}

	public void setGap(int gap) {
		if (gap < 0) {
			throw new IllegalArgumentException("gap < 0:" + gap);
		}

		// Relayout and redraw only when the value actually changes.
		if (mGap != gap) {
			mGap = gap;

			requestLayout();
			invalidate();
		}
	}

	public void setColumn(int column) {
		if (column < 1) {
			throw new IllegalArgumentException("column < 1:" + column);
		}

		if (mColumn != column) {
			mColumn = column;

			requestLayout();
			invalidate();
		}
	}

	public void setCellAspectRatio(int cellX, int cellY) {
		if (cellX <= 0 || cellY <= 0) {
			throw new IllegalArgumentException("cellX:" + cellX + ", cellY:"
					+ cellY);
		}

		if (mCellX != cellX || mCellY != cellY) {
			mCellX = cellX;
			mCellY = cellY;

			requestLayout();
			invalidate();
		}
	}

	public int getCellCount() {
		return mCells.size();
	}

	public int getCellIndex(SquareCell cellView) {
		return mCells.indexOf(cellView);
	}

	public int getRowIndex(SquareRow row) {
		return mFixedRows.keyAt(mFixedRows.indexOfValue(row));
	}

	public SquareCell getCellAt(int cellIndex) {
		return mCells.get(cellIndex);
	}

	public void addCell(int cellIndex, SquareCell cellView) {
		mCells.add(cellIndex, cellView);
		// Row keys are not resynced, so fixed rows keep their row indices and the cells after the
		// insert point flow around them.
		reorderChildren();

		requestLayout();
		invalidate();
	}

	public void removeCell(SquareCell cell) {
		removeCellAt(mCells.indexOf(cell));
	}

	public void removeCellAt(int cellIndex) {
		mCells.remove(cellIndex);
		reorderChildren();

		// Renumbers the rows to the positions they now take; with 3 columns and 3 cells left, a
		// row at key 3 is appended right after them and resynced to key 1.
		syncRowIndexWithCildrenOrder();
		
		requestLayout();
		invalidate();
	}

	public void clearCell() {
		mCells.clear();
		reorderChildren();
		
		syncRowIndexWithCildrenOrder();

		requestLayout();
		invalidate();
	}

	public void addFixedRow(int rowIndex, SquareRow row) {
		mFixedRows.put(rowIndex, row);
		reorderChildren();
		
		// Turns the requested index into the row's actual position, so a key beyond the last row
		// of cells ends up numbered right after it.
		syncRowIndexWithCildrenOrder();

		requestLayout();
		invalidate();
	}

	/**
	 * Returns content views top to bottom. Each slot i is a display row: a fixed row keyed i adds
	 * its view, any other slot adds up to mColumn cells. With 2 columns, 3 cells and a row at key
	 * 1 the result is c0, c1, row, c2. Rows whose key is not below the total count are skipped.
	 */
	public View[] getAllViewUnit() {
		int index = 0;
		int cellIndex = 0;
		
		View[] all = new View[mFixedRows.size() + mCells.size()];
		int countAll = all.length;
		int countCell = mCells.size();
		int i, j;
		
		View[] rows = new View[countAll];
		for (i = 0, j = mFixedRows.size(); i < j; i++) {
			int row = mFixedRows.keyAt(i);
			if (row < countAll) {
				rows[row] = mFixedRows.valueAt(i).getContentView();
			}
		}
		
		for (i = 0; i < countAll; i++) {
			if (rows[i] == null) {
				for (int k = 0; k < mColumn && cellIndex < countCell; k++) {
					all[index++] = mCells.get(cellIndex++).getContentView();
				}
			}
			else {
				all[index++] = rows[i];
			}
		}
		
		return all;
	}

	@SuppressWarnings("unchecked")
	private void reorderChildren() {
		// Detaches without removing, so the same views are reattached in display order: at each
		// row index the fixed row keyed there, else the next mColumn cells.
		detachAllViewsFromParent();

		int rowIndex = 0;
		int currentColumn = 0;
		int rowSize = mFixedRows.size();
		int cellSize = mCells.size();
		int remainRow = rowSize;
		for (int i = 0; i < cellSize;) {
			// The lookup repeats for every cell, but rowIndex only moves after a full row of
			// cells, so a fixed row is only inserted between rows of cells.
			SquareRow row = mFixedRows.get(rowIndex);
			if (row == null) {
				SquareCell cell = mCells.get(i);
				attachViewToParent(cell, -1, null);

				currentColumn++;
				if (currentColumn >= mColumn) {
					currentColumn = 0;
					rowIndex++;
				}
				i++;
			} else {
				attachViewToParent(row, -1, null);

				rowIndex++;
				remainRow--;
			}
		}

		// With non-negative keys, the rows met in the walk come first in key order because
		// rowIndex only climbs, so the rows not yet attached are the last remainRow entries; they
		// are appended after the cells, all of them when there are no cells.
		for (int i = rowSize - remainRow; i < rowSize; i++) {
			SquareRow row = mFixedRows.valueAt(i);
			attachViewToParent(row, -1, null);
		}
	}
	
	/**
	 * Rebuilds row keys from the current child order: each fixed row takes the running display row
	 * count, and a cell adds one to it when it starts a new row of mColumn. With 3 columns and
	 * children c, c, c, c, row, the row gets key 2.
	 */
	private void syncRowIndexWithCildrenOrder() {
		mFixedRows.clear();
		
		int row = 0;
		int cell = 0;
		for (int i = 0, j = getChildCount(); i < j; i++) {
			View child = getChildAt(i);
			if (child instanceof SquareRow) {
				mFixedRows.put(row++, (SquareRow) child);
			}
			else if (cell++ % mColumn == 0) {
				row++;
			}
		}
	}

	/**
	 * Counts fixed rows above the row holding the cell. The i-th row in key order has key minus i
	 * rows of cells above it, so it lies below the cell once that times mColumn exceeds cellIndex.
	 * With 3 columns, rows at keys 0 and 2 and cellIndex 4, both are above and 2 is returned.
	 */
	private int getFixedRowBeforeCell(int cellIndex) {
		int i, j;
		for (i = 0, j = mFixedRows.size(); i < j; i++) {
			int rowIndex = mFixedRows.keyAt(i);
			if ((rowIndex - i) * mColumn > cellIndex) {
				break;
			}
		}
		return i;
	}

	@SuppressWarnings("unchecked")
	public void startDrag(SquareChildWrapper draggedView) {
		// Only content implementing Draggable starts a drag; the parent then takes the shadow and
		// calls back onDragStart.
		View dragged = draggedView.getContentView();
		if (dragged instanceof Draggable) {
			// Relies on this view being hosted directly by a SquareView.
			SquareView parent = (SquareView) getParent();
			parent.startDrag((Draggable) dragged);
		}
	}

	public void onDragStart(Draggable dragged) {
		// The dragged content view's direct parent must be its wrapper.
		mDraggedView = (SquareChildWrapper) ((View) dragged).getParent();
		mDraggedView.onDragStart();
	}

	public void onDragStop() {
		mDraggedView.onDragStop();
		mDraggedView = null;
	}

	@SuppressWarnings("unchecked")
	public void onDrag(int internalX, int internalY) {
		// Searches for a new target only when there is none or the pointer has left the last one's
		// bounds.
		if (mDragOverView == null
				|| !(internalX >= mDragOverView.getLeft()
						&& internalX <= mDragOverView.getRight()
						&& internalY >= mDragOverView.getTop() 
						&& internalY <= mDragOverView.getBottom())) {

			mDragOverView = null;
			SquareChildWrapper child = (SquareChildWrapper) getPointToChildIndex(
					internalX, internalY);
			// Only children whose content implements Draggable become targets.
			if (child != null && child.getContentView() instanceof Draggable) {
				mDragOverView = child;
			}
			
			// A cell over a cell swaps the two, and a row over a row or a cell moves the row; a
			// cell over a row changes nothing. Dragging over the dragged view itself does nothing.
			if (mDragOverView != null && mDragOverView != mDraggedView) {
				View dragOver = mDragOverView.getContentView();
				if (dragOver instanceof Draggable) {
					if (mDraggedView instanceof SquareCell && mDragOverView instanceof SquareCell) {
						adjustCells((SquareCell) mDraggedView, (SquareCell) mDragOverView);
					}
					else if (mDraggedView instanceof SquareRow) {
						adjustCellsAndRows((SquareRow) mDraggedView, mDragOverView);
					}
				}
			}
		}
	}

	private void adjustCellsAndRows(SquareRow draggedView, SquareChildWrapper dragOverView) {
		if (dragOverView instanceof SquareRow) {
			// 交换两行的位置
			int draggedRowIndex = mFixedRows.keyAt(mFixedRows.indexOfValue(draggedView));
			int dragOverRowIndex = mFixedRows.keyAt(mFixedRows.indexOfValue((SquareRow) dragOverView));
			
			// Swapping the two keys moves each row to the other's display position.
			mFixedRows.put(draggedRowIndex, (SquareRow) dragOverView);
			mFixedRows.put(dragOverRowIndex, draggedView);
		}
		else if(dragOverView instanceof SquareCell) {
			// Row 移到 Cell 所在行的位置
			
			int dragOverCellIndex = mCells.indexOf((SquareCell) dragOverView);
			// The display row the target cell is on, counted while the dragged row is still in the
			// map: with 3 columns, rows at keys 0 and 2 and target cell 4, it is 2 + 4 / 3 = 3.
			int newRowIndex = getFixedRowBeforeCell(dragOverCellIndex) + (dragOverCellIndex / mColumn);
			// The old key is removed before the new one is set, so the row is held under one key
			// only.
			mFixedRows.remove(mFixedRows.keyAt(mFixedRows.indexOfValue(draggedView)));
			mFixedRows.put(newRowIndex, draggedView);
		}

		reorderChildren();
		requestLayout();
		invalidate();
	}

	/**
	 * Swaps two cells in mCells. The higher index is removed first so the lower one still points
	 * at the right cell, and the lower slot is refilled first so the higher index is valid again.
	 * For A, B, C, D with D dragged onto B this gives A, D, C, B.
	 */
	private void adjustCells(SquareCell draggedView, SquareCell dragOverView) {
		int draggedIndex = indexOfChild(draggedView);
		int dragOverIndex = indexOfChild(dragOverView);

		int draggedCellIndex = mCells.indexOf(draggedView);
		int dragOverCellIndex = mCells.indexOf(dragOverView);
		// Child order keeps cell order, so comparing child indexes tells which cell index is
		// higher.
		if (draggedIndex > dragOverIndex) {
			// 从后向前拖动
			mCells.remove(draggedCellIndex);
			mCells.remove(dragOverCellIndex);

			mCells.add(dragOverCellIndex, draggedView);
			mCells.add(draggedCellIndex, dragOverView);
		} else {
			mCells.remove(dragOverCellIndex);
			mCells.remove(draggedCellIndex);

			mCells.add(draggedCellIndex, dragOverView);
			mCells.add(dragOverCellIndex, draggedView);
		}

		reorderChildren();
		requestLayout();
		invalidate();
	}

	/**
	 * Returns the first child in child order whose bounds contain the point, edges included, in
	 * this view's coordinates; null if none does.
	 */
	View getPointToChildIndex(int x, int y) {
		View child = null;
		for (int i = 0, j = getChildCount(); i < j; i++) {
			child = getChildAt(i);
			if (x >= child.getLeft() && x <= child.getRight()
					&& y >= child.getTop() && y <= child.getBottom()) {
				return child;
			}
		}

		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;
		int childCount = getChildCount();

		switch (MeasureSpec.getMode(widthMeasureSpec)) {
		case MeasureSpec.UNSPECIFIED: {
			// 自适应最大子 view 宽度
			int childMaxWidth = 0;
			// Children are measured unconstrained here only to find the widest; all are measured
			// again with exact sizes below.
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				child.measure(
						MeasureSpec.makeMeasureSpec(0,
								MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0,
								MeasureSpec.UNSPECIFIED));
				childMaxWidth = Math.max(childMaxWidth, child.getMeasuredWidth());
			}
			if (childMaxWidth > 0) {
				// With the widest child 100, 3 columns, gap 10 and no padding, width is 110 * 3 -
				// 10 = 320.
				width = getPaddingLeft() + getPaddingRight() + (mGap + childMaxWidth) * mColumn - mGap;
			}
			break;
		}
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY: {
			width = MeasureSpec.getSize(widthMeasureSpec);
			break;
		}
		}

		if (width != 0) {
			// Cell width splits the inner width minus the gaps evenly, rounding down, and height
			// follows mCellY / mCellX: 320 wide, 3 columns, gap 10 gives 100, and cellX 4, cellY 3
			// gives 75.
			int n = width - getPaddingLeft() - getPaddingRight() - mGap * (mColumn - 1);
			int childActualWidth = n / mColumn;
			int childActualHeight = (int) ((float) childActualWidth * mCellY / mCellX);
			int fixedChildActualWidth = width
					- getPaddingLeft() - getPaddingRight();
			height = getPaddingTop() + getPaddingBottom();

			int countCell = 0;
			int countFixdRow = 0;
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (child instanceof SquareCell) {
					countCell++;
					child.measure(
							MeasureSpec.makeMeasureSpec(childActualWidth,
									MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(childActualHeight,
									MeasureSpec.EXACTLY));
				} else if (child instanceof SquareRow) {
					countFixdRow++;
					// Fixed rows span the full inner width and choose their own height.
					child.measure(
							MeasureSpec.makeMeasureSpec(
									fixedChildActualWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(0,
									MeasureSpec.UNSPECIFIED));
					height += child.getMeasuredHeight();
				}
			}

			// Rows of cells, rounded up: 7 cells in 3 columns make 3 rows.
			int countrow = countCell / mColumn
					+ (countCell % mColumn == 0 ? 0 : 1);
			height += countrow * childActualHeight;
			// One gap between each pair of stacked rows, rows of cells and fixed rows alike.
			height += mGap * (countrow + countFixdRow - 1);
			setMeasuredDimension(resolveSize(width, widthMeasureSpec),
					resolveSize(height, heightMeasureSpec));
		}
		else {
			// A zero width, as when unspecified with no measurable children, gives an empty view.
			setMeasuredDimension(0, 0);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = getWidth();
		int left = getPaddingLeft();
		int right = getPaddingRight();
		int top = getPaddingTop();

		// Cell size is derived from the measured width exactly as onMeasure did, so children land
		// at their measured sizes.
		int cellWidth = (getMeasuredWidth() - left - right - mGap * (mColumn - 1)) / mColumn;
		int cellHeight = (int) ((float) cellWidth * mCellY / mCellX);

		int rowIndex = 0;
		int currentRowTop = top;
		int currentColumn = 0;
		int remainRow = mFixedRows.size();
		int cellSize = mCells.size();
		// Same walk as reorderChildren, so positions follow child order.
		for (int i = 0; i < cellSize;) {
			SquareRow row = mFixedRows.get(rowIndex);
			if (row == null) {
				SquareCell cell = mCells.get(i);
				// Column k starts k cell widths plus k gaps right of the left padding.
				int cellLeft = left + (mGap + cellWidth) * currentColumn;
				cell.layout(cellLeft, currentRowTop, cellLeft + cellWidth,
						currentRowTop + cellHeight);

				currentColumn++;
				if (currentColumn >= mColumn) {
					currentColumn = 0;
					currentRowTop += mGap + cellHeight;
					rowIndex++;
				}
				i++;
			} else {
				// Fixed rows run from the left padding to the right padding at their measured
				// height.
				row.layout(left, currentRowTop, width - right, currentRowTop
						+ row.getMeasuredHeight());
				currentRowTop += row.getMeasuredHeight() + mGap;

				rowIndex++;
				remainRow--;
			}
		}

		int fixedRowIndex = mFixedRows.size() - remainRow;
		// A partly filled last row of cells still takes its full height and gap before the
		// trailing rows.
		if (currentColumn != 0) {
			currentRowTop += mGap + cellHeight;
		}
		// Rows keyed past the last row of cells stack below the grid in key order.
		for (int i = fixedRowIndex; i < mFixedRows.size(); i++) {
			SquareRow row = mFixedRows.valueAt(i);
			row.layout(left, currentRowTop, width - right, currentRowTop
					+ row.getMeasuredHeight());
			currentRowTop += row.getMeasuredHeight() + mGap;
		}
	}
}
