/*
 * Lays out SquareBox children of a SquareRow on a grid of equal square columns, with a pluggable
 * SquareRowType supplying the column count, the cap on boxes shown and each box's cell rectangle.
 * Every add, replace, removal or visibility change marks a cached array of visible boxes dirty,
 * and the array is rebuilt lazily the next time it is read. onMeasure and onLayout both read that
 * array and turn each box's cell rectangle into pixels from one column size plus the gaps. When a
 * layout moves the row, it slides from its old top to its new one. ThumbImpl renders the row into
 * a translucent bitmap with a border.
 */
package com.bravatro.weibo.square;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示方格的一排，由多个SquareBox组成
 */
public class SquareRow extends ViewGroup {
    /**
     * Stroke paint for thumbnail borders, created on the first ThumbImpl and then shared by every
     * row.
     */
    private static Paint sPaint;

    /**
     * SquareBox之间的间隔
     */
    private int mGap = 0;
    /**
     * 上一次onLayout发生变化时，当前的Top位置，初始化为Integer.MAX_VALUE，如果是第一次layout，mOldTop为Integer.MAX_VALUE
     */
    private int mOldTop = Integer.MAX_VALUE;
    /**
     * 当前Square的模式，会传递给每个SquareBox
     */
    private int mSquareMode = Square.MODE_NORMAL;
    /**
     * mSquareBoxes是否需要根据子View重新计算的标识
     */
    private boolean mSquareBoxesDirty = true;
    /**
     * 当前SquareRow有几列，以及最大可显示的SquareBox个数
     */
    private SquareRowType mType = GenericSquareRowType.TYPE_DEFAULT;
    /**
     * 当前显示的SquareBox们
     */
    private SquareBox[] mSquareBoxes;

    public SquareRow(Context context) {
        super(context);
        initialize();
    }

    public SquareRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize();
    }

    public SquareRow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialize();
    }

    /**
     * Notified when any child box is long-pressed; its return value becomes the long-click result.
     */
    private OnRowSelectedListener mOnRowSelectedListener;

    public void setOnRowSelectedListener(OnRowSelectedListener l) {
        mOnRowSelectedListener = l;
    }

    /**
     * 按指定的方格列表类型创建方格列表，type为null时使用Column=1的默认类型
     * 
     * @param type
     */
    public SquareRow(Context context, SquareRowType type) {
        this(context);
        if (null != type) {
            setSquareRowType(type);
        }
    }

    public SquareRow(Context context, SquareBox[] boxes, SquareRowType type) {
        this(context, type);
        // Each addView passes through the hierarchy listener set in initialize, so boxes get the
        // long-click hook and the current mode as they are added.
        if (boxes != null) {
            for (SquareBox box : boxes) {
                addView(box);
            }
        }
    }

    private void initialize() {
        // All later structural changes arrive through this listener, so the cache is marked dirty
        // however a child is added or removed, including by a plain addView call.
        setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {

            @Override
            public void onChildViewAdded(View parent, View child) {
                if (child instanceof SquareBox) {
                    child.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // With no listener this returns false, so the long press is not
                            // consumed and the box's own handling still runs.
                            return mOnRowSelectedListener == null ? false : mOnRowSelectedListener
                                    .onRowSelected(SquareRow.this);
                        }
                    });
                    onSquareBoxAddOrRemove((SquareBox) child, true);
                } else {
                    // The cache rebuild casts every child to SquareBox, so any other view type is
                    // refused here.
                    throw new IllegalArgumentException("only SquareBox can be added to a SquareRow");
                }
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                child.setOnLongClickListener(null);
                // Clears the long-click hook that was installed when the box was added.
                onSquareBoxAddOrRemove((SquareBox) child, false);
            }
        });
    }

    /**
     * 设置SquareBox之间的间隔
     * 
     * @param gap
     */
    public SquareRow setGap(int gap) {
        // Zero is accepted; a negative gap throws, and setting the current value again skips the
        // relayout.
        if (gap < 0) {
            throw new IllegalArgumentException("gap should be positive");
        }
        if (this.mGap != gap) {
            this.mGap = gap;
            requestLayout();
        }
        return this;
    }

    /**
     * 获取SquareBox之间的间隔
     */
    public int getGap() {
        return mGap;
    }

    /**
     * 设置方格列表类型
     * 
     * @param type
     */
    public SquareRow setSquareRowType(SquareRowType type) {
        // A null type, the current type, or a type whose columns or cap is not above zero is
        // ignored, and the old type stays.
        if (null != type && mType != type && validateSquareRowType(type)) {
            // The cached array depends only on the children and the cap, so a change in columns
            // alone needs a relayout but no rebuild.
            if (mType.maxVisiableOnScreen() != type.maxVisiableOnScreen()) {
                mSquareBoxesDirty = true;
            }
            mType = type;
            requestLayout();
        }
        return this;
    }

    /**
     * 返回当前方格列表类型
     */
    public SquareRowType getSquareRowType() {
        return mType;
    }

    /**
     * 获得缩略图
     */
    public Square.Thumb getThumb() {
        // Each call draws a new bitmap, so the caller should dispose the result when done with it.
        return new ThumbImpl();
    }

    public void onSquareModeChange(int to) {
        mSquareMode = to;
        // Only the cached visible boxes are updated here; the mode is also stored so that boxes
        // added later, or boxes whose visibility changes, receive it.
        int bCount = getSquareBoxCount();
        for (int i = 0; i < bCount; i++) {
            getSquareBoxesAt(i).onSquareModeChange(to);
        }
    }

    /**
     * 检查当前SquareRow是否全是空的SquareBox
     */
    public boolean isRowBlank() {
        // Checks only the cached visible boxes, so a row with no visible boxes counts as blank.
        int bCount = getSquareBoxCount();
        for (int i = 0; i < bCount; i++) {
            SquareBox box = getSquareBoxesAt(i);
            if (!(box instanceof BlankSquareBox)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 返回SquareRow中，有多少个非BlankSquareBox
     */
    public int getNonBlankCount() {
        int bCount = getSquareBoxCount();
        int count = 0;
        for (int i = 0; i < bCount; i++) {
            SquareBox box = getSquareBoxesAt(i);
            if (!(box instanceof BlankSquareBox)) {
                count++;
            }
        }
        return count;
    }

    /**
     * 在后面添加一个方格
     * 
     * @param box
     */
    public void addSquareBox(SquareBox box) {
        // Rejecting GONE boxes keeps the new box from being skipped by the cache rebuild.
        if (box == null || box.getVisibility() == View.GONE)
            throw new IllegalArgumentException("Square box is null or gone");
        addView(box);
        // The hierarchy listener has already marked the cache dirty; setting the flag again here
        // does no harm.
        mSquareBoxesDirty = true;
    }

    /**
     * 在index X位置插入一个方格，原有的方格后移；index无效时添加在最后
     * 
     * @param box
     * @param index
     */
    public void addSquareBox(SquareBox box, int index) {
        if (box == null || box.getVisibility() == View.GONE)
            throw new IllegalArgumentException("Square box is null or gone");
        // The index counts visible positions, so it is mapped to a child index before inserting.
        // Example: with children A (gone), B and C, index 0 finds B at child index 1, and the new
        // box goes in before B.
        SquareBox b = getSquareBoxesAt(index);
        if (null != b) {
            int i = indexOfChild(b);
            addView(box, i);
        } else {
            addView(box);
        }
        mSquareBoxesDirty = true;
    }

    /**
     * 用指定方格替换指定<code>index</code>的方格
     * 
     * @param newBox
     * @param index
     */
    public void replaceSquareBox(SquareBox newBox, int index) {
        SquareBox oldBox = getSquareBoxesAt(index);
        replaceSquareBox(newBox, oldBox);
    }

    /**
     * 用新方格替换旧的方格
     * 
     * @param newBox
     * @param oldBox
     */
    public void replaceSquareBox(SquareBox newBox, SquareBox oldBox) {
        if (newBox == null || newBox.getVisibility() == View.GONE) {
            throw new IllegalArgumentException("Square box is null or gone");
        }
        if (null != oldBox) {
            // Reuses the old box's child index so the new box takes the same place in child order
            // and therefore the same layout cell.
            int i = indexOfChild(oldBox);
            removeView(oldBox);
            addView(newBox, i);
        }
        mSquareBoxesDirty = true;
    }

    /**
     * 获取当前显示的指定位置的方格，越界时返回null
     */
    public SquareBox getSquareBoxesAt(int index) {
        updateSquareBoxesIfDirty();
        // Out-of-range indexes, negative ones included, give null rather than throwing.
        return index >= 0 && index < mSquareBoxes.length ? mSquareBoxes[index] : null;
    }

    /**
     * 获取当前显示的SquareBox数目
     */
    public int getSquareBoxCount() {
        updateSquareBoxesIfDirty();
        return mSquareBoxes.length;
    }

    /**
     * 通知外界：子SquareBox的VisibleState改变
     */
    public void squareBoxVisibilityChanged(SquareBox box) {
        // 如果SquareBox的可视状态发生变化，就设一个Dirty，以便重新计算位置
        // 确保SquareBox显示/隐藏的时候，位置是对的
        box.onSquareModeChange(mSquareMode);
        mSquareBoxesDirty = true;
    }

    /**
     * 添加/删除 SquareBox时，触发的回调
     * 
     * @param box
     * @param addOrRemove
     */
    public void onSquareBoxAddOrRemove(SquareBox box, boolean addOrRemove) {
        // The parent Square is told about the box only when the row sits directly inside one.
        ViewParent parent = getParent();
        if (parent instanceof Square) {
            ((Square) parent).updateListenerForSquareBox(box, addOrRemove);
        }
        if (addOrRemove) {
            // A newly added box takes the row's current mode; a removed box is left as it is.
            box.onSquareModeChange(mSquareMode);
        }
        mSquareBoxesDirty = true;
    }

    /**
     * 如果mSquareBoxesDirty，就自动更新mSquareBoxes的内部状态
     */
    private void updateSquareBoxesIfDirty() {
        if (mSquareBoxesDirty) {
            // Children are kept in child order and GONE ones are skipped, so visible position i
            // takes layout cell i of the type.
            List<SquareBox> list = new ArrayList<SquareBox>();
            int count = getChildCount();
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != View.GONE)
                    list.add((SquareBox) child);
            }
            // Extra visible boxes beyond the type's cap are neither measured nor laid out.
            // Example: five visible children under a cap of 3 leave only the first three in the
            // array.
            int num = Math.min(mType.maxVisiableOnScreen(), list.size());
            mSquareBoxes = new SquareBox[num];
            System.arraycopy(list.toArray(), 0, mSquareBoxes, 0, num);
            mSquareBoxesDirty = false;
        }
    }

    /**
     * 检查SquareRowType的合法性：列数和最大显示个数都必须大于0
     * 
     * @param type
     */
    private boolean validateSquareRowType(SquareRowType type) {
        // Rejects types with zero or negative columns or cap, so the column-size divisions always
        // divide by at least 1.
        if (type.getColumns() <= 0 || type.maxVisiableOnScreen() <= 0)
            return false;
        return true;
    }

    /**
     * 获取指定位置的SquareBox的LayoutParams，在这里检查SquareBoxes当前位置是否越界
     * 
     * @param index
     */
    private LayoutParams getLayoutParamsAt(int index) {
        SquareBox box = getSquareBoxesAt(index);
        // The cell comes from the type's layout for this visible position, not from the params
        // stored on the child, so reordering children moves boxes between cells.
        return box != null ? mType.createLayoutParams(index) : null;
    }

    /**
     * 测量自身大小以及每个SquareBox的大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int cols = mType.getColumns();
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        int wantedWidth, wantedHeight;
        float colSize;// 每列实际的宽
        switch (specMode) {
            case MeasureSpec.AT_MOST:
            case MeasureSpec.EXACTLY:
                // Padding and the gaps between columns are taken off, clamped at zero, and split
                // evenly. Example: width 320, padding 10 and 10, gap 4, 3 columns gives (320 - 20
                // - 8) / 3 ≈ 97.33.
                colSize = Math.max(0f, specSize - getPaddingLeft() - getPaddingRight() - mGap
                        * (cols - 1))
                        / cols;
                wantedWidth = specSize;
                break;
            default:
            case MeasureSpec.UNSPECIFIED:
                // Without a width limit each column is fixed at 100 px. Example: 3 columns, gap 4
                // and no padding give a wanted width of 300 + 8 = 308.
                colSize = 100;
                wantedWidth = (Math.round(colSize * cols) + getPaddingLeft() + getPaddingRight())
                        + mGap * (cols - 1);
                break;
        }
        int rows = 0;
        int bCount = getSquareBoxCount();
        for (int i = 0; i < bCount; i++) {
            LayoutParams lp = getLayoutParamsAt(i);
            if (null != lp) {
                SquareBox box = getSquareBoxesAt(i);
                // The row count is the lowest cell edge over all boxes, so a 2×2 cell starting at
                // y 0 makes the row two units tall.
                rows = Math.max(rows, (lp.mYInCols + lp.mHeightInCols));
                // A box spanning n columns gets n column widths plus the n-1 gaps it covers.
                // Example: 2 columns of 97.33 with gap 4 gives 195 + 4 = 199 px, exact in both
                // directions.
                box.measure(MeasureSpec.makeMeasureSpec(
                        Math.round(lp.mWidthInCols * colSize) + mGap * (lp.mWidthInCols - 1),
                        MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                        Math.round(lp.mHeightInCols * colSize) + mGap * (lp.mHeightInCols - 1),
                        MeasureSpec.EXACTLY));
            }
        }
        // Height uses the same column size as the widths, so cells stay square. With no boxes rows
        // is 0, and the mGap * -1 term takes one gap off the padding.
        wantedHeight = Math.round(rows * colSize) + getPaddingTop() + getPaddingBottom() + mGap
                * (rows - 1);

        // resolveSize limits the wanted sizes to what the parent's specs allow.
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec),
                resolveSize(wantedHeight, heightMeasureSpec));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed) {
            // 位置有变化
            // 这里要播放动画，Root的变化引起本身的变化动画
            if (mOldTop != Integer.MAX_VALUE && getVisibility() == View.VISIBLE) {
                // Skipped on the first layout, when mOldTop is still the sentinel, and while the
                // row is not visible; the new top is still recorded so a later move animates from
                // it.
                playRowAnimation();
            }
            mOldTop = t;
        }
        int cols = mType.getColumns();
        // Same column-size formula as onMeasure, but based on the width actually assigned rather
        // than the measure spec.
        float colSize = Math.max(0f, (r - l - getPaddingLeft() - getPaddingRight()) - mGap
                * (cols - 1))
                / cols;
        int bCount = getSquareBoxCount();
        for (int i = 0; i < bCount; i++) {
            LayoutParams lp = getLayoutParamsAt(i);
            if (null != lp) {
                SquareBox box = getSquareBoxesAt(i);
                // Each earlier column adds one column width and one gap. Example: x 2 with colSize
                // 97.33, gap 4 and left padding 10 gives 10 + 195 + 8 = 213, and a one-column box
                // ends at 310.
                int childLeft = getPaddingLeft() + Math.round(lp.mXInCols * colSize)
                        + (lp.mXInCols * mGap);
                int childTop = getPaddingTop() + Math.round(lp.mYInCols * colSize)
                        + (lp.mYInCols * mGap);
                box.layout(childLeft, childTop, childLeft + Math.round(lp.mWidthInCols * colSize)
                        + mGap * (lp.mWidthInCols - 1), childTop
                        + Math.round(lp.mHeightInCols * colSize)
                        + mGap
                        * (lp.mHeightInCols - 1));
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // Lets a parent Square react when this row is shown or hidden.
        ViewParent p = getParent();
        if (null != p && p instanceof Square) {
            ((Square) p).rowVisibilityChanged(this);
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    /**
     * 播放Row的位置动画
     */
    private void playRowAnimation() {
        Animation anim = getAnimation();
        // The animation starts offset by the old top minus the new top and ends at 0, so the row
        // appears to slide from where it was. Example: moving from top 300 to 100 starts at +200.
        float dy = mOldTop - getTop();
        if (null != anim && anim instanceof TranslateAnimation) {
            Transformation trans = new Transformation();
            anim.getTransformation(getDrawingTime(), trans);
            float[] values = new float[9];
            trans.getMatrix().getValues(values);
            // If a translation is still running, its current Y offset is added so the new slide
            // starts from where the row is drawn now. Example: old top 300, offset 50 and new top
            // 100 give a start of 250.
            float mdy = values[Matrix.MTRANS_Y];
            dy = mOldTop + mdy - getTop();
            clearAnimation();
        }
        TranslateAnimation newAnim = new TranslateAnimation(0, 0, dy, 0);
        newAnim.setDuration(500);
        // Fill-before applies the start offset at once, so the row is not drawn at its new top for
        // a frame before sliding.
        newAnim.setFillBefore(true);
        startAnimation(newAnim);
    }

    @Override
    protected void onAnimationEnd() {
        // Clearing the finished animation lets playRowAnimation find no leftover
        // TranslateAnimation when it reads the offset next time.
        super.onAnimationEnd();
        // 播放完毕后，将AnimationState重置
        clearAnimation();
    }

    /**
     * SquareBox在SquareRow中的位置信息<br>
     * 把SquareRow看作一个大的grid，使用：
     * <ul>
     * <li>左上角点的位置(X,Y)
     * <li>大小(width，height)
     * <li>分别表示在grid布局中的起始位置，以及占用多少列和多少行
     * </ul>
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        /**
         * 方格矩形的左上角在grid中的位置
         */
        public int mXInCols;
        public int mYInCols;

        /**
         * 方格的大小，宽占用多少列，高占用几行
         */
        public int mWidthInCols;
        public int mHeightInCols;

        /**
         * The base width and height are placeholders; layout here reads only the four grid fields.
         */
        public LayoutParams(int xInCols, int yInCols, int widthInCols, int heightInCols) {
            super(0, 0);
            mXInCols = xInCols;
            mYInCols = yInCols;
            mWidthInCols = widthInCols;
            mHeightInCols = heightInCols;
        }

        public LayoutParams(LayoutParams source) {
            super(source);
            this.mXInCols = source.mXInCols;
            this.mYInCols = source.mYInCols;
            this.mWidthInCols = source.mWidthInCols;
            this.mHeightInCols = source.mHeightInCols;
        }
    }

    /**
     * SquareRow的类型，包含列数，以及最大显示<code>SquareBox</code>个数
     */
    public interface SquareRowType {
        /**
         * SquareRow占多少列
         */
        int getColumns();

        /**
         * SquareRow最多可以显示几个<code>SquareBox</code>
         */
        int maxVisiableOnScreen();

        /**
         * 创建SquareBox在SquareRow中的布局位置和大小信息
         * 
         * @param index
         */
        LayoutParams createLayoutParams(int index);
    }

    public static class GenericSquareRowType implements SquareRowType {
        /**
         * Each inner array is {x, y, width, height} in grid units, one entry per visible position.
         */
        private static final int[][] TYPE_DEFAULT_LAYOUTS = new int[][] { { 0, 0, 1, 1 } };
        /** 222类型，有3个SquareBox，各占用1*1个单位格 */
        private static final int[][] TYPE_1_LAYOUTS = new int[][] { { 0, 0, 1, 1 }, { 1, 0, 1, 1 },
                { 2, 0, 1, 1 } };
        /** 33类型，有2个SquareBox，各占用3列2行 */
        private static final int[][] TYPE_2_LAYOUTS = new int[][] { { 0, 0, 3, 2 }, { 3, 0, 3, 2 } };
        /** 224类型，有3个Squarebox，layout为{0 0 1 1},{0 1 1 1},{1 0 2 2}*/
        private static final int[][] TYPE_3_LAYOUTS = new int[][] { { 0, 0, 1, 1 }, { 0, 1, 1, 1 },
                { 1, 0, 2, 2 } };
        /** 422类型，有3个Squarebox,layout为{0 0 2 2},{2 0 1 1},{2 1 1 1}*/
        private static final int[][] TYPE_4_LAYOUTS = new int[][] { { 0, 0, 2, 2 }, { 2, 0, 1, 1 },
                { 2, 1, 1, 1 } };
        /**
         * One column and one box filling the row; this is the row's starting type.
         */
        public static final SquareRowType TYPE_DEFAULT = create(1, 1, TYPE_DEFAULT_LAYOUTS);

        /**
         * These four fields are reassigned by getSquareRowType when a group type is first built,
         * so they point at the most recently built instances.
         */
        public static SquareRowType TYPE_222 = create(3, 3, TYPE_1_LAYOUTS);
        public static SquareRowType TYPE_33 = create(2, 6, TYPE_2_LAYOUTS);
        public static SquareRowType TYPE_224 = create(3, 3, TYPE_3_LAYOUTS);
        public static SquareRowType TYPE_422 = create(3, 3, TYPE_4_LAYOUTS);
        // 按分组类型缓存，需先调用resetSquareRowType()初始化
        private static SquareRowType[] squareRowTypes;

        public static void resetSquareRowType() {
            // The array has six slots indexed by group-type ordinal, and clearing it makes the
            // next lookups rebuild with new dimensions.
            squareRowTypes = new SquareRowType[6];
        }

        public static SquareRowType getSquareRowType(SqureRowGroup.SquareRowGroupType rowGroupType, int cols,
                int rows, int rows33) {
            // Once a slot is filled, later calls for the same group return it and ignore the cols,
            // rows and rows33 they pass, until the cache is reset.
            int pos = rowGroupType.ordinal();
            if (null == squareRowTypes[pos]) {
                if (rowGroupType == SqureRowGroup.SquareRowGroupType.GroupType_222) {
                    // Three boxes side by side, each a third of the width and rows tall. Example:
                    // cols 6 and rows 2 give {0,0,2,2}, {2,0,2,2} and {4,0,2,2}.
                    int[][] type_layout = new int[][] { { 0, 0, cols / 3, rows },
                            { cols / 3, 0, cols / 3, rows }, {cols * 2 / 3, 0, cols / 3, rows} };
                    squareRowTypes[pos] = create(3, cols, type_layout);
                    TYPE_222 = squareRowTypes[pos];
                } else if (rowGroupType == SqureRowGroup.SquareRowGroupType.GroupType_33) {
                    int[][] type_layout = new int[][] { { 0, 0, cols / 2, rows33 },
                            { cols / 2, 0, cols / 2, rows33 }};
                    squareRowTypes[pos] = create(2, cols, type_layout);
                    TYPE_33 = squareRowTypes[pos];
                } else if (rowGroupType == SqureRowGroup.SquareRowGroupType.GroupType_224) {
                    int[][] type_layout = new int[][] { { 0, 0, cols / 3, rows },
                            { 0, rows, cols / 3, rows }, { cols / 3, 0, cols * 2 / 3, rows * 2 } };
                    squareRowTypes[pos] = create(3, cols, type_layout);
                    TYPE_224 = squareRowTypes[pos];
                } else {
                    int[][] type_layout = new int[][] { { 0, 0, cols * 2 / 3, rows * 2 },
                            { cols * 2 / 3, 0, cols / 3, rows }, { cols * 2 / 3, rows, cols / 3, rows } };
                    squareRowTypes[pos] = create(3, cols, type_layout);
                    TYPE_422 = squareRowTypes[pos];
                }
            }
            return squareRowTypes[pos];
        }

        /**
         * 创建SquareRowType，如果参数非法，抛出IllegalArgumentException
         * 
         * @param maxVisiable 最多显示的SquareBox数目
         * @param cols 列数
         * @param layouts 每个SquareBox在grid中的位置{x,y,width,height}
         */
        public static GenericSquareRowType create(int maxVisiable, int cols, int[][] layouts) {
            // The cap must equal the number of layouts, so every visible position from 0 to cap -
            // 1 has a cell.
            if (maxVisiable <= 0 || cols <= 0 || maxVisiable != layouts.length) {
                throw new IllegalArgumentException(
                        "Illegal SquareRowType paremeter : maxVisiable=" + maxVisiable + ", cols="
                                + cols + ", layouts=" + layouts);
            }
            for (int[] layout : layouts) {
                if (layout.length != 4) {
                    throw new IllegalArgumentException("Illegal SquareRowType paremeter : layouts="
                            + layouts);
                }
            }
            return new GenericSquareRowType(maxVisiable, cols, layouts);
        }

        private int mMaxVisiable;
        private int mColumns;
        private int[][] mLayouts;

        private GenericSquareRowType(int maxVisiable, int cols, int[][] layouts) {
            mMaxVisiable = maxVisiable;
            mColumns = cols;
            mLayouts = layouts;
        }

        @Override
        public int getColumns() {
            return mColumns;
        }

        @Override
        public int maxVisiableOnScreen() {
            return mMaxVisiable;
        }

        @Override
        public LayoutParams createLayoutParams(int index) {
            // An index outside 0 to cap - 1 gives null, and getLayoutParamsAt then skips that box.
            return index >= 0 && index < mMaxVisiable ? new LayoutParams(mLayouts[index][0],
                    mLayouts[index][1], mLayouts[index][2], mLayouts[index][3]) : null;
        }

        @Override
        public String toString() {
            return "GenericSquareRowType maxVisibles=" + mMaxVisiable + ",columns=" + mColumns;
        }
    }

    private class ThumbImpl implements Square.Thumb {
        private Bitmap mBitmap;
        private BitmapDrawable mDrawable;

        public ThumbImpl() {
            // The bitmap takes the row's current size, so the row must already be laid out;
            // Bitmap.createBitmap rejects a zero width or height.
            mBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            // 创建一个Canvas，绘制当前SquareRow自身到Thumb的Bitmap中，再绘制带有Shadow的边框
            Canvas canvas = new Canvas();
            canvas.setBitmap(mBitmap);

            // 结果：将原图画到mBitmap上
            SquareRow.this.draw(canvas);
            // The 2 px inset is half the 4 px stroke, which is drawn centred on the rectangle, so
            // the outer edge of the border reaches the bitmap edge.
            Rect rect = new Rect(2, 2, getWidth() - 2, getHeight() - 2);

            if (null == sPaint) {
                sPaint = new Paint();
                sPaint.setStyle(Paint.Style.STROKE);
                sPaint.setStrokeWidth(4f);
                sPaint.setColor(0xff16ddf7);
                // The shadow uses the same color value as the stroke, with a 4 px radius and no
                // offset.
                sPaint.setShadowLayer(4, 0, 0, 0xff16ddf7);
            }
            canvas.drawRect(rect, sPaint);
            mDrawable = new BitmapDrawable(mBitmap);
            // An alpha of 150 out of 255 makes the drawn thumbnail partly transparent.
            mDrawable.setAlpha(150);
        }

        @Override
        public Drawable getDrawable() {
            return mDrawable;
        }

        @Override
        public void dispose() {
            // After dispose the bitmap is recycled, getDrawable returns null, and a second call
            // does nothing.
            if (null != mBitmap) {
                mBitmap.recycle();
                mBitmap = null;
            }
            mDrawable = null;
        }
    }

    public static interface OnRowSelectedListener {
        /**
         * 当前Row的一个方格长按下
         * 
         * @param row
         */
        boolean onRowSelected(SquareRow row);
    }
}
