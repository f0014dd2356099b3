/*
 * Caps the layout's height at mMaxHeight pixels (10000 by default, changed through setMaxHeight)
 * by lowering the size in the incoming height spec while keeping its mode, then measures as a
 * normal LinearLayout.
 */
package com.widget.extend;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * 设置最大高度
 */
public class MaxHeightLinearLayout extends LinearLayout {
    public MaxHeightLinearLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            // Example: an AT_MOST 2000 spec with a 800 cap becomes AT_MOST 800; sizes already
            // below the cap are kept.
            heightSize = Math.min(heightSize, mMaxHeight);
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            heightSize = Math.min(heightSize, mMaxHeight);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            heightSize = Math.min(heightSize, mMaxHeight);
        }
        // The original mode is kept, so under UNSPECIFIED the lowered size is only passed along,
        // not enforced.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, heightMode);

        // 最后调用此方法进行最终测量
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    int mMaxHeight = 10000;

    public void setMaxHeight(int h) {
        mMaxHeight = h;
    }
}
