/*
 * Gives a PagerAdapter single selection across its pages: each page view built by getView receives
 * one shared click listener, which clears the previous view's selected state, marks the clicked
 * view and reads its position from the view's tag before calling onClickItem. Views that get the
 * listener must carry an Integer tag holding their index. setInitSelect seeds the selection before
 * any click, and clickItem replays a click from code.
 */
package com.widget.extend;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 *ViewPager单选适配器
 */
public abstract class AdapterSingleSelectViewPager extends PagerAdapter {

    protected abstract View getView(int position, View.OnClickListener l);

    protected void onClickItem(int pos) {

    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(position, listener);
        container.addView(view);
        return view;
    }

    protected int indexSelect = -1;
    protected View viewSelect;
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (viewSelect != v) {
                if (viewSelect != null)
                    viewSelect.setSelected(false);

                viewSelect = v;
                // The tag is unboxed to int, so a missing or non-Integer tag throws here.
                indexSelect = (int) v.getTag();
                viewSelect.setSelected(true);
            }
            // Runs even when the already selected view is clicked again, with the unchanged index.
            onClickItem(indexSelect);
        }
    };

    /**
     * viewSelect must be non-null, since it is marked selected at once.
     */
    protected void setInitSelect(int indexSelect, View viewSelect) {
        this.indexSelect = indexSelect;
        this.viewSelect = viewSelect;
        viewSelect.setSelected(true);
    }

    /**
     * 点击切换
     * @param v
     */
    protected void clickItem(View v) {
        listener.onClick(v);
    }

}
