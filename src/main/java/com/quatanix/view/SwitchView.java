/*
 * Draws an on/off toggle as a rounded track with a white knob. When opened the track is green and
 * the knob sits on the right; when closed the track is grey and the knob is on the left. A click
 * flips the state before the normal click handling, so click listeners read the new value from
 * isOpened.
 */
package com.quatanix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 开关控件，点击时切换开关状态，再通知点击监听
 */
public class SwitchView extends View {
    private boolean opened;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchView(Context context) {
        this(context, null);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Clickable so taps reach performClick even without a listener set.
        setClickable(true);
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
        invalidate();
    }

    @Override
    public boolean performClick() {
        // Toggled before super, so the click listener already sees the new state.
        setOpened(!opened);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float d = getResources().getDisplayMetrics().density;
        // Asks for 48 by 28 dp, e.g. 96 by 56 px at density 2, and resolveSize honours exact or
        // at-most limits from the parent.
        setMeasuredDimension(resolveSize((int) (48 * d), widthMeasureSpec), resolveSize((int) (28 * d), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height gives semicircular ends; the knob sits at r or w - r
        // with radius 0.85 r, leaving a thin rim of track around it.
        float w = getWidth(), h = getHeight(), r = h / 2;
        rect.set(0, 0, w, h);
        paint.setColor(opened ? 0xff4cd964 : 0xff9a9a9a);
        canvas.drawRoundRect(rect, r, r, paint);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(opened ? w - r : r, r, r * 0.85f, paint);
    }
}
