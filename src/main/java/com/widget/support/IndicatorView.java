/*
 * Draws a centred row of count indicator drawables, with the one at pos in the accent image and
 * the rest in the gray one. onMeasure computes the content width, which onLayout then uses to
 * centre the row. onDraw steps a single rectangle across the row, so measure and layout must both
 * run before drawing.
 */
package com.widget.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.widget.R;

/**
 * 指示View
 * layout 居中
 * measure 最小宽度
 */

public class IndicatorView extends View {

    /**
     * Both drawables are placed using the accent drawable's intrinsic size, so the gray one is
     * drawn at that size too.
     */
    Drawable drawableAccent, drawableGray;
    int widthContent;
    int pos = 0;
    int count = 0;
    /**
     * Gap between neighbouring indicators, read from a dimension resource.
     */
    int interval = (int) getResources().getDimension(R.dimen.margin);
    Rect rectDraw = new Rect(), rectSrc = new Rect();

    public IndicatorView(Context context) {
        super(context);
        initView();
    }

    public IndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        drawableAccent = getResources().getDrawable(R.drawable.indicator_);
        drawableGray = getResources().getDrawable(R.drawable.indicator);
        rectSrc.set(0, 0, drawableAccent.getIntrinsicWidth(), drawableAccent.getIntrinsicHeight());
    }

    public void setInit(int count) {
        // Layout is requested because the measured width depends on count.
        this.count = count;
        requestLayout();
    }

    public void setPos(int pos) {
        // Equal values and values at or above count are ignored; postInvalidate lets this be
        // called off the UI thread.
        if (pos != this.pos && pos < count) {
            this.pos = pos;
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int minW = getSuggestedMinimumWidth();
        int minH = getSuggestedMinimumHeight();
        // Example: 3 indicators 20 px wide with a 10 px gap give 80 px of content, plus padding
        // for the measured width.
        widthContent = count * drawableAccent.getIntrinsicWidth() + interval * (count - 1);
        int w = count * drawableAccent.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight() + interval * (count - 1);
        int h = getPaddingBottom() + getPaddingTop() + drawableAccent.getIntrinsicHeight();
        if (h < minH) {
            h = minH;
        }
        if (w < minW) {
            w = minW;
        }
        setMeasuredDimension(getDefaultSize(w, widthMeasureSpec), getDefaultSize(h, heightMeasureSpec));
    }

    /**
     * Unlike View.getDefaultSize, which uses the full spec size under AT_MOST, this caps the
     * wanted size at the spec size.
     */
    public static int getDefaultSize(int size, int measureSpec) {
        int result = size;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {
            case MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case MeasureSpec.AT_MOST:
                result = Math.min(size, specSize);
                break;
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Centres the row inside the view's own bounds; a row wider than the view gives a negative
        // start.
        int startX = (right - left - widthContent) / 2;
        int startY = (bottom - top - drawableAccent.getIntrinsicHeight()) / 2;
        rectDraw.set(startX, startY, startX + drawableAccent.getIntrinsicWidth(), startY + drawableAccent.getIntrinsicHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each indicator is shifted right by one width plus one gap from the previous one.
        int step = interval + drawableAccent.getIntrinsicWidth();
        Rect rectPos = new Rect(rectDraw);
        for (int i = 0; i < count; ++i) {
            Drawable d = i == pos ? drawableAccent : drawableGray;
            d.setBounds(rectPos);
            d.draw(canvas);
            rectPos.offset(step, 0);
        }
    }
}
