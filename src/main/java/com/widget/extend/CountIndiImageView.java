/*
 * Draws a count badge over the image: a filled circle in the accent colour at the top-right inside
 * the padding, with the count in white text centred on it. setNum stores the count and asks for a
 * redraw only when it changes, creating the CountDrawer the first time a positive count arrives.
 * onDraw skips the badge for zero or negative counts and shows counts above 9 as "9+".
 */
package com.widget.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.widget.R;
import com.widget.ViewHelper;

/**
 *显示消息数量
 */
public class CountIndiImageView extends ImageView {
    public CountIndiImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public CountIndiImageView(Context context) {
        super(context);
    }

    int num;

    CountDrawer countDrawer;

    /**
     * Returns true only when the count changed and a redraw was requested.
     */
    public boolean setNum(int num) {
        if (this.num == num) {
            return false;
        } else {
            this.num = num;
            if (num > 0 && countDrawer == null) {
                countDrawer = new CountDrawer();
            }
            postInvalidate();
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (num <= 0) {
            return;
        } else {
            String msg = num > 9 ? "9+" : num + "";
            countDrawer.draw(c, msg);
        }
    }

    private class CountDrawer {
        private Paint paint = new Paint();
        int radius = ViewHelper.dip2px(8);

        public CountDrawer() {
            paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.txt_indi_count));
            // Baseline sits half of (ascent size minus descent) below the circle centre
            // topMargin+radius, which centres the glyphs vertically.
            txtY = topMargin + radius + (Math.abs(paint.ascent()) - paint.descent()) / 2;
        }

        int colorbg = CountIndiImageView.this.getResources().getColor(R.color.colorAccent);

        float txtY;
        final int topMargin = ViewHelper.dip2px(3);

        public void draw(Canvas canvas, String str) {
            paint.setColor(colorbg);
            // Circle centre is radius in from the right padding edge; the text is then centred on
            // it by half its measured width.
            float cx = getWidth() - radius - getPaddingRight();
            canvas.drawCircle(cx, radius + getPaddingTop() + topMargin, radius, paint);

            paint.setColor(Color.WHITE);
            canvas.drawText(str, cx - paint.measureText(str) / 2, txtY, paint);
        }
    }
}
