/*
 * Draws a filled triangle across the whole view. onSizeChanged() rebuilds the path whenever the
 * view has a non-zero size, and onDraw() fills it.
 */
package com.widget.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * 绘制实心三角形，支持向上(NORTH)和向下(SOUTH)
 */
public class TriangleView extends View {
    Direction mDirection;

    Paint mPaint;

    Path mPath;

    public enum Direction {
        /**
         * Only NORTH and SOUTH build a path; the others, like a null direction, give an empty one,
         * so nothing is drawn.
         */
        NORTH, SOUTH, EAST, WEST
    }

    public TriangleView(Context context, Direction direction, int color) {
        super(context);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(color);

        mDirection = direction;
    }

    /**
     * This constructor sets no direction; the paint keeps its default colour.
     */
    public TriangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Skips sizes where either side is 0.
        if (w * h > 0) {
            Calculate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the view has had a non-zero size.
        if (mPath == null) {
            return;
        }
        canvas.drawPath(mPath, mPaint);
    }

    private void Calculate() {
        Path path = new Path();

        if (mDirection == Direction.NORTH) {
            // NORTH puts the apex at top centre over the full-width bottom edge; the fill closes
            // the open path.
            path.moveTo(getWidth() / 2, 0);
            path.lineTo(0, getHeight());
            path.lineTo(getWidth(), getHeight());
        } else if (mDirection == Direction.SOUTH) {
            path.moveTo(getWidth() / 2, getHeight());
            path.lineTo(0, 0);
            path.lineTo(getWidth(), 0);
        }
        mPath = path;
    }

}
