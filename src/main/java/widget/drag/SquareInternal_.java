/*
 * Arranges SquareCell children in a fixed-column grid. Each cell's width comes from the available
 * width, the column count and the gap, and its height follows the cellX:cellY ratio. mCells holds
 * the logical order used for indexing and layout. Drags reorder that list, but the view child
 * order stays as added. A drag runs as startDrag, which hands off to the parent SquareView, then
 * onDragStart, repeated onDrag calls in content coordinates, and finally onDragStop; onDrag swaps
 * the dragged and hovered cells in mCells and requests a new layout.
 */
package widget.drag;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class SquareInternal_ extends AbstractSquareInteral {
    /**
     * Aspect ratio terms; a cell's height is its width times mCellY / mCellX, so a 4:3 ratio gives
     * a 100-wide cell 75 pixels of height.
     */
    private int mCellX = 1;
    private int mCellY = 1;
    private int mGap;
    private int mColumn;
    private SquareChildWrapper mFocusView;

    /**
     * Logical cell order: add, remove and clear change this list together with the view children,
     * while drags reorder only this list.
     */
    private List<SquareCell> mCells = new ArrayList<SquareCell>();
    /**
     * Wrapper of the cell being dragged, set by onDragStart and cleared by onDragStop.
     */
    private SquareChildWrapper mDraggedView;
    /**
     * Last hit-tested Draggable wrapper under the drag point; cached so moves that stay inside it
     * do not trigger another swap.
     */
    private SquareChildWrapper mDragOverView;

    public SquareInternal_(Context context) {
        super(context);
        // Lets children draw outside their own bounds.
        setClipChildren(false);
    }

    @Override
    public void setGap(int gap) {
        if (gap < 0) {
            throw new IllegalArgumentException("gap < 0:" + gap);
        }
        // Only a real change triggers a new measure and redraw.
        if (mGap != gap) {
            mGap = gap;
            requestLayout();
            invalidate();
        }
    }

    @Override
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
    public void addCell(int cellIndex, SquareCell cell) {
        mCells.add(cellIndex, cell);
        addView(cell, cellIndex);
    }

    @Override
    public void addCell(SquareCell cell) {
        mCells.add(cell);
        addView(cell);
    }

    @Override
    public void removeCell(SquareCell cell) {
        removeCellAt(mCells.indexOf(cell));
    }

    @Override
    public void removeCellAt(int cellIndex) {
        // child order may differ from cell order after dragging
        removeView(mCells.get(cellIndex));
        mCells.remove(cellIndex);
    }

    @Override
    public void clearCell() {
        mCells.clear();
        removeAllViews();
    }

    public void addFixedRow(int rowIndex, SquareRow row) {
    }

    @Override
    public View[] getAllViewUnit() {
        // Content views come out in logical order, so the result reflects any drag reordering.
        View[] views = new View[mCells.size()];
        for (int i = 0, j = mCells.size(); i < j; ++i) {
            views[i] = mCells.get(i).getContentView();
        }
        return views;
    }

    @Override
    public void startDrag(SquareChildWrapper draggedView) {
        // Only Draggable content can be dragged; the parent must be a SquareView, which calls back
        // onDragStart if it accepts the drag.
        View dragView = draggedView.getContentView();
        if (dragView instanceof Draggable) {
            ((SquareView) getParent()).startDrag((Draggable) dragView);
        }
    }

    @Override
    public void onDragStart(Draggable draggedView) {
        // The Draggable is the content view, so its parent is the wrapping cell.
        mDraggedView = (SquareChildWrapper) ((View) draggedView).getParent();
        mDraggedView.onDragStart();
    }

    @Override
    public void onDragStop() {
        // Needs a preceding onDragStart, since mDraggedView is dereferenced here.
        mDraggedView.onDragStop();
        mDraggedView = null;
    }

    /**
     * Define drag behaviour is happened here
     */
    @Override
    public void onDrag(int x, int y) {
        // Re-run the hit test only when the point leaves the cached hover view; staying inside it
        // keeps the one swap already made.
        if (mDragOverView == null || x < mDragOverView.getLeft() || x > mDragOverView.getRight()
                || y < mDragOverView.getTop() || y > mDragOverView.getBottom()) {
            mDragOverView = null;
            // x and y are in this view's coordinates, which the caller gets by adding its scroll
            // offset.
            SquareChildWrapper overView = (SquareChildWrapper) getPointToChildIndex(x, y);
            if (overView != null) {
                if (overView.getContentView() instanceof Draggable) {
                    mDragOverView = overView;
                }
            }
            // Hovering over the dragged cell itself, over empty space or over non-Draggable
            // content changes nothing.
            if (mDragOverView != null && mDragOverView != mDraggedView) {
                View overViewContent = mDragOverView.getContentView();
                if (overViewContent instanceof Draggable) {
                    if (mDraggedView instanceof SquareCell && mDragOverView instanceof SquareCell) {
                        adjustCells((SquareCell) mDraggedView, (SquareCell) mDragOverView);
                    }
                }
            }
        }
    }

    /**
     * Swaps two cells' list positions, e.g. [A,B,C,D] with cell1=D at 3 and cell2=B at 1: removing
     * 3 gives [A,B,C], removing 1 gives [A,C], adding D at 1 gives [A,D,C], adding B at 3 gives
     * [A,D,C,B]. Only list order changes; the relayout then moves the views.
     */
    private void adjustCells(SquareCell cell1, SquareCell cell2) {
        int lPos1 = mCells.indexOf(cell1);
        int lPos2 = mCells.indexOf(cell2);
        // remove the higher list index first so the lower one stays valid
        if (lPos1 > lPos2) {
            mCells.remove(lPos1);
            mCells.remove(lPos2);
            mCells.add(lPos2, cell1);
            mCells.add(lPos1, cell2);
        } else {
            mCells.remove(lPos2);
            mCells.remove(lPos1);
            mCells.add(lPos1, cell2);
            mCells.add(lPos2, cell1);
        }
        requestLayout();
        invalidate();
    }

    @Override
    View getPointToChildIndex(int x, int y) {
        View child;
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
        int maxWidth = 0;

        int count = getChildCount();
        int heightSize = 0;

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        switch (widthMode) {
            case MeasureSpec.UNSPECIFIED: {
                // Children are measured unconstrained; e.g. a widest child of 100 with gap 10, 3
                // columns and no padding gives 110*3-10 = 320.
                int maxChildWidth = 0;
                for (int i = 0; i < count; ++i) {
                    final View child = getChildAt(i);
                    child.measure(
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
                }

                if (maxChildWidth > 0) {
                    maxWidth = getPaddingLeft() + getPaddingRight() + (mGap + maxChildWidth) * mColumn
                        - mGap;
                }
                break;
            }
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY: {
                // AT_MOST also takes the full size, so the grid fills whatever width it is
                // offered.
                maxWidth = MeasureSpec.getSize(widthMeasureSpec);
                break;
            }
        }

        // A zero width gives a 0x0 view. Otherwise, width 320, no padding, gap 10 and 3 columns
        // give cells (320-20)/3 = 100 wide, and a 4:3 ratio makes them 75 high. Measure and layout
        // both divide by mColumn, so setColumn must have been called first.
        if (maxWidth != 0) {
            // cell's width
            int childWidth = (maxWidth - getPaddingLeft() - getPaddingRight() - mGap
                    * (mColumn - 1)) / mColumn;
            // cell's height
            int childHeight = (int) (childWidth * (float) mCellY / mCellX);

            int fixedRowWidth = maxWidth - getPaddingLeft() - getPaddingRight();
            heightSize += getPaddingTop() + getPaddingBottom();
            int cellCount = 0;
            int rowCount = 0;

            for (int i = 0; i < count; i++) {
                final View child = getChildAt(i);
                // Cells get an exact size; rows span the inner width at their own height and add
                // it to the total; other child types are not measured.
                if (child instanceof SquareCell) {
                    ++cellCount;
                    int widthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
                    int heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
                    child.measure(widthSpec, heightSpec);
                } else if (child instanceof SquareRow) {
                    ++rowCount;
                    child.measure(MeasureSpec.makeMeasureSpec(fixedRowWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    heightSize += child.getMeasuredHeight();
                }
            }

            // Ceiling division: 7 cells in 3 columns take 3 rows.
            int cellRowCount = cellCount / mColumn + (cellCount % mColumn == 0 ? 0 : 1);
            heightSize += childHeight * cellRowCount;
            // Gaps sit between stacked rows, cell rows and fixed rows alike, so there is one fewer
            // than their total.
            heightSize += mGap * (cellRowCount + rowCount - 1);

            // resolveSize fits the computed sizes to each spec's mode and limit.
            setMeasuredDimension(
                    resolveSize(maxWidth, widthMeasureSpec),
                    resolveSize(heightSize, heightMeasureSpec));
        } else {
            setMeasuredDimension(0, 0);
        }
    }

    /**
     * Places only the cells, in mCells order, row by row from the padded top-left corner. For
     * example, list index 4 with 3 columns lands in row 1, column 1, at left paddingLeft+gap+width
     * and top paddingTop+gap+height. The cell size is recomputed from the measured width in the
     * same way as in onMeasure.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();

        int width = (getMeasuredWidth() - paddingLeft - paddingRight - mGap * (mColumn - 1))
                / mColumn;
        int height = (int) (width * (float) mCellY / mCellX);

        int childLeft = paddingLeft;
        int childTop = paddingTop;

        int column = 0;

        for (int i = 0, j = mCells.size(); i < j; i++) {
            final SquareCell child = mCells.get(i);
            int cellLeft = childLeft + (mGap + width) * column;
            child.layout(cellLeft, childTop, cellLeft + width, childTop + height);
            column++;
            if (column >= mColumn) {
                column = 0;
                childTop += mGap + height;
            }
        }

        if (column != 0) {
            childTop += mGap + height;
        }
    }
}
