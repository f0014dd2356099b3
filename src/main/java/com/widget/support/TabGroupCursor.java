/*
 * Row of equal-width text tabs with an underline cursor that slides to the chosen tab. initView()
 * builds the tabs and sets the cursor's start offset, onLayout() sizes the cursor from the view
 * width, and onChangeTab() swaps the selected state, animates the cursor and notifies a
 * SingleSelectListener. initView() must run before the first layout, since onLayout() uses the
 * cursor view and the tab count.
 */
package com.widget.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.widget.R;
import com.widget.ViewHelper;

/**
 * 支持切换过程中的游标动画
 */
public class TabGroupCursor extends FrameLayout {

    SingleSelectListener singleSelectListener;

    /**
     * Starts at 0, so tab 0 is selected by initView().
     */
    int curIndex;

    int count;

    LinearLayout layoutTab;

    ImageView tabCursor;

    View.OnClickListener innerClickListener = new InnerListener();

    String[] mItems;

    /**
     * Pixel margin on each side of every tab; read only by the constructor that takes attributes,
     * else 0.
     */
    int tabMargin;

    /**游标宽度**/
    int tabCursorW;

    /** 游标外边距 left=right **/
    int tabMarginStart;

    public TabGroupCursor(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.table_group_cursor, this);
    }

    public TabGroupCursor(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.table_group_cursor, this);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TabGroupCursor);
        tabMargin = ta.getDimensionPixelSize(R.styleable.TabGroupCursor_tabMargin, 0);
        tabMarginStart = ta.getDimensionPixelSize(R.styleable.TabGroupCursor_tabMarginStart, 0);
        ta.recycle();
    }

    public TabGroupCursor initView(String[] items) {
        mItems = items;
        // items must be non-empty: a count of 0 leaves no tab to select and divides by zero in
        // onLayout().
        count = mItems.length;

        layoutTab = (LinearLayout)findViewById(R.id.tab_layout);

        if (tabMarginStart > 0) {
            /**设置左右padding**/
            layoutTab.setPadding(tabMarginStart, 0, tabMarginStart, 0);
        }

        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1;

            tab.setText(mItems[i]);
            tab.setGravity(Gravity.CENTER);
            // The tag holds the tab's index, which onChangeTab() reads back.
            tab.setTag(i);
            tab.setOnClickListener(innerClickListener);

            if (tabMargin > 0) {
                layoutParams.leftMargin = tabMargin;
                layoutParams.rightMargin = tabMargin;
            }

            layoutTab.addView(tab, layoutParams);
        }

        layoutTab.getChildAt(curIndex).setSelected(true);

        tabCursor = (ImageView)findViewById(R.id.tab_cursor);
        Matrix matrix = new Matrix();

        /**设置开始位置**/
        float translationX = tabMargin + tabMarginStart;
        // The matrix places the cursor under the first tab; animations are measured from this
        // offset.
        matrix.postTranslate(translationX, 0);
        tabCursor.setImageMatrix(matrix);

        return this;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            // One tab's width without margins, e.g. (1080 - 2*20 - 2*10*4) / 4 = 240 for width
            // 1080, start 20, margin 10, four tabs.
            tabCursorW = (right - left - 2 * tabMarginStart - 2 * tabMargin * count) / count;
            // 游标高度为1dip
            GradientDrawable drawable = (GradientDrawable)getResources().getDrawable(R.drawable.tab_cursor);
            drawable.setSize(tabCursorW, ViewHelper.PX_DIP10 / 10);
            tabCursor.setImageDrawable(drawable);
        }
    }

    public void setSingleSelectListener(SingleSelectListener listener) {
        singleSelectListener = listener;
    }

    public int getTabIndex() {
        return curIndex;
    }

    /**
     * 功能:外部传入新的index值
     *
     * @param index 要切换到的项目下标
     */
    public void setTabIndex(int index) {
        if (curIndex == index) return;
        // index must be 0 to count - 1; unlike a click, choosing the current tab here skips
        // onReselect.
        onChangeTab(layoutTab.getChildAt(index));
    }

    /**
     * 功能:根据游标点击更新游标箭头以及回调给外部Activity或fragment
     *
     * @param view 从点击view中获取信息
     */
    protected void onChangeTab(View view) {
        int index = (Integer)view.getTag();

        // A click on the current tab only reports a reselect, with no animation.
        if (index == curIndex) {
            if (singleSelectListener != null) singleSelectListener.onReselect(index);
            return;
        }

        // onUnSelect gets the old index before any state changes; onSelect gets the new one once
        // curIndex is updated.
        if (singleSelectListener != null) singleSelectListener.onUnSelect(curIndex);

        // 取消上次选中状态
        layoutTab.getChildAt(curIndex).setSelected(false);
        view.setSelected(true);

        Animation animation;

        // 开启动画
        animation = new TranslateAnimation(tabCursorW * curIndex + 2 * tabMargin * curIndex,
                tabCursorW * index + 2 * tabMargin * index,
                0,
                0);
        curIndex = index;
        // Fill-after keeps the cursor at the end position, which the next animation takes as its
        // start.
        animation.setFillAfter(true);
        animation.setDuration(300);
        tabCursor.startAnimation(animation);

        if (singleSelectListener != null) singleSelectListener.onSelect(index);
    }


    private class InnerListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            onChangeTab(v);
        }
    }
}
