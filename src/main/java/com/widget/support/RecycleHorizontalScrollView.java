/*
 * Shows adapter items in a horizontal row, reusing a small fixed set of child views when the list
 * is long. notifyDataChanged() measures the first item, decides whether reuse is worth it and
 * fills an inner container either with all items or with only enough views to cover the screen
 * plus padding that stands in for the rest. On each scroll, onScrollChanged() maps the scroll
 * offset to the first visible item and onScopeChange() moves views from one end of the container
 * to the other, rebinding them and shifting the padding so they land at their item positions.
 */
package com.widget.support;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.widget.ViewHelper;

import java.util.LinkedList;

/**
 * 当HorizontalScrollView中View多余屏幕较多时，需要启用view重复利用技术
 * 注意：
 * 1：所有view的大小必须相同
 */
public class RecycleHorizontalScrollView extends HorizontalScrollView {

    /**
     * Subclass whose only job is to expose LinearLayout's protected detach and attach methods to
     * this class.
     */
    NLinearLayout mLayoutContainer;

    /** 最大滚动位置 **/
    int scrollPosMax = 1000;

    /** 水平滑动可视长度 **/
    int scrollExtent;

    /** 原始水平滑动长度 **/
    int scrollRange;

    /**可复用的视图列表**/
    LinkedList<View> listView;

    BaseAdapter mAdapter;

    /**子项数目**/
    int countChild;

    /**子项宽度**/
    int mChildW;

    /**当前界面中View数目**/
    int countViewBse;

    int scrollChildCount;

    /**当前view index区间**/
    int scopeItemMin, scopeItemMax;

    /**conatiner中是否使用可以重复利用的view**/
    boolean viewReuse;

    public RecycleHorizontalScrollView(Context context) {
        super(context);

    }

    public RecycleHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Must be set before notifyDataChanged(), which reads the adapter without a null check.
     */
    public void setAdapter(BaseAdapter adapter) {
        mAdapter = adapter;
    }

    public void notifyDataChanged() {

        if (mLayoutContainer == null) {
            mLayoutContainer = new NLinearLayout(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            mLayoutContainer.setLayoutParams(params);
            addView(mLayoutContainer);
        }

        countChild = mAdapter.getCount();

        // Width is measured once from item 0, margins included; the cast needs getView to return a
        // view with LinearLayout.LayoutParams.
        if (mChildW == 0 && countChild > 0) {
            View ct = mAdapter.getView(0, null, null);

            if (ct != null) {
                ViewHelper.measureView(ct);
                mChildW = ct.getMeasuredWidth();
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)ct.getLayoutParams();
                mChildW += params.leftMargin + params.rightMargin;

                // Views needed to cover the screen plus two, e.g. 1080 / 200 + 2 = 7; reuse starts
                // at 7 * 4 / 3 = 9 items.
                countViewBse = ViewHelper.Width / mChildW + 2;

                if (countViewBse * 4 / 3 <= countChild) {
                    viewReuse = true;
                }
            }
        }

        mLayoutContainer.removeAllViews();
        // Reset so onScrollChanged() reads the range again for the new content.
        scrollRange = 0;

        if (viewReuse && countViewBse <= countChild) {

            if (listView == null) listView = new LinkedList<>();

            listView.clear();

            for (int i = 0; i < countViewBse; i++) {
                View childView = mAdapter.getView(i, null, null);
                listView.add(childView);
                mLayoutContainer.addView(childView);

                // Right padding stands in for the items not created, e.g. (20 - 7) * 200 = 2600
                // px, so the full list width stays scrollable.
                mLayoutContainer.setPadding(0, 0, (countChild - countViewBse) * mChildW, 0);
            }
            scopeItemMin = 0;
            scopeItemMax = countViewBse - 1;
        } else {
            listView = null;
            for (int i = 0; i < countChild; i++) {
                mLayoutContainer.addView(mAdapter.getView(i, null, null));
            }
        }

    }

    /**
     * 界面变化时处理
     */

    private void onScopeChange(int min, int max) {

        // Near the end the window is left unchanged, so the last views stay bound.
        if (max >= countChild) return;

        if (min > scopeItemMin) {

            for (int i = 0, count = min - scopeItemMin; i < count; i++) {
                /**首部view移到尾部复用**/

                mLayoutContainer.detachViewFromParent(0);

                View dirtyView = listView.removeFirst();

                // The returned view is not used, so the adapter must bind into the passed view in
                // place.
                mAdapter.getView(scopeItemMax + i + 1, dirtyView, null);
                // After one detach the container holds countViewBse - 1 children, so this index
                // appends.
                mLayoutContainer.attachViewToParent(dirtyView, countViewBse - 1, dirtyView.getLayoutParams());

                listView.addLast(dirtyView);
            }

            // Left padding grows and right padding shrinks by the same shift, keeping the total
            // width constant.
            mLayoutContainer.setPadding(mLayoutContainer.getPaddingLeft() + (min - scopeItemMin) * mChildW, 0, mLayoutContainer.getPaddingRight() - (min - scopeItemMin) * mChildW, 0);
        } else {
            /**尾部view移到首部复用**/
            for (int i = 0, count = scopeItemMin - min; i < count; i++) {
                mLayoutContainer.detachViewFromParent(countViewBse - 1);

                View dirtyView = listView.removeLast();

                mAdapter.getView(scopeItemMin - i - 1, dirtyView, null);

                mLayoutContainer.attachViewToParent(dirtyView, 0, dirtyView.getLayoutParams());

                listView.addFirst(dirtyView);
            }

            mLayoutContainer.setPadding(mLayoutContainer.getPaddingLeft() - (scopeItemMin - min) * mChildW, 0, mLayoutContainer.getPaddingRight() + (scopeItemMin - min) * mChildW, 0);
        }

        // Attach and detach skip the layout pass that addView would request, so it is requested
        // here.
        mLayoutContainer.requestLayout();

        scopeItemMin = min;
        scopeItemMax = max;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (!viewReuse) return;

        // step1:计算比例
        if (scrollRange == 0) {
            scrollRange = computeHorizontalScrollRange();
            scrollExtent = computeHorizontalScrollExtent();

            if (scrollRange > scrollExtent) {
                /**最大滚动界限**/
                this.scrollPosMax = scrollRange - scrollExtent;
            }
        }

        // Scroll offset is scaled to an item index, e.g. l 1000 with 20 items over range 4000
        // gives round(4.75) = 5, then 4 after the step back below.
        int index = Math.round(l * (countChild - 1) / (float)scrollRange);

        // Stepping back one keeps a view bound before the first visible item.
        if (index > 0) index--;

        if (index != scopeItemMin) {/**移动到新区间**/
            onScopeChange(index, countViewBse + index - 1);
        }
    }

    /**
     * 提供直接的view管理方法
     */
    private class NLinearLayout extends LinearLayout {

        public NLinearLayout(Context context) {
            super(context);
        }

        @Override
        public void detachViewFromParent(View view) {
            super.detachViewFromParent(view);
        }

        @Override
        public void detachViewFromParent(int index) {
            super.detachViewFromParent(index);
        }

        @Override
        public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
            super.attachViewToParent(child, index, params);
        }
    }

}
