/*
 * Sets the image view's height from its width using a width-to-height ratio, 16:9 by default, but
 * only when the parent gives an exact height of zero; other height specs pass through unchanged.
 */
package com.widget.extend;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 *按照宽高比例设置控件高度
 */
public class FixScaleImageView extends ImageView {
    float whScale = 16 / 9f;

    public FixScaleImageView(Context context) {
        super(context);
    }

    public void setWhScale(float i) {
        this.whScale = i;
    }

    public FixScaleImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (widthMeasureSpec != 0) {
            int widsize = MeasureSpec.getSize(widthMeasureSpec);
            if (widsize > 0 && MeasureSpec.getSize(heightMeasureSpec) == 0
                    && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                // Example: width 1080 with ratio 16/9 gives 1080 / 1.777… = 607.5, truncated to an
                // exact height of 607.
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (widsize / whScale), MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
