/*
 * Draws a text string centred over the image, with a paint whose size comes from the txtSize
 * attribute (30 px if absent) and whose colour can follow the view's drawable state through a
 * colour state list. setText stores the string, reruns the state colour lookup and redraws. onDraw
 * centres the string horizontally and places its baseline using a text height measured once in
 * init.
 */
package com.widget.extend;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.widget.R;

/**
 *文字符号
 */
public class TextImageView extends ImageView {

    private int txtSize;
    private Paint paint = new Paint();
    private String textString;
    private int txtH;

    public TextImageView(Context context) {
        super(context);
        init();
    }

    public TextImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextImageView);
        // Only this constructor reads the attribute; the others leave txtSize at 0.
        txtSize = ta.getDimensionPixelSize(R.styleable.TextImageView_txtSize, 30);
        ta.recycle();
        init();
    }

    public TextImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setTextSize(txtSize);
        paint.setTextAlign(Paint.Align.CENTER);

        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // txtH is measured here only, so a later setDrawTextSize doesn't change the vertical
        // placement.
        txtH = (int) Math.ceil(fontMetrics.descent - fontMetrics.top);
    }

    public void setText(String txt) {
        textString = txt;
        drawableStateChanged();
        invalidate();
    }

    public void setDrawTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    /**
     * Takes a colour resource id, not a colour value.
     */
    public void setTextColor(int color) {
        paint.setColor(getResources().getColor(color));
    }

    ColorStateList txtColors;
    int mCurTextColor;

    public void setTxtColorList(int colorListRes) {
        // colorListRes is a colour state list resource id. It is applied at the next drawable state change
        // or setText.
        txtColors = getResources().getColorStateList(colorListRes);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (txtColors == null) return;
        // Picks the colour for the current state, 0 when no state matches, and touches the paint
        // only when it differs.
        int color = txtColors.getColorForState(getDrawableState(), 0);
        if (color != mCurTextColor) {
            mCurTextColor = color;
            paint.setColor(color);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (textString != null) {
            int x = getWidth() / 2;
            int length = (int) paint.measureText(textString);
            if (length > getWidth()) {
                // Text wider than the view is shifted right by half the overflow; width 100 and
                // text 140 give x 70, so the centred text starts at the left edge.
                x = x + (length - getWidth()) / 2;
            }
            // Baseline is (height + txtH) / 2; height 100 and txtH 30 give 65.
            canvas.drawText(textString, x, (getHeight() + txtH) / 2, paint);
        }
    }
}
