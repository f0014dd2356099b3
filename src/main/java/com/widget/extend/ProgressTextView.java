/*
 * Shows a centred spinning progress drawable in place of the text while running. startProgress
 * loads the drawable, centres it using the view's current size and sets the running flag;
 * endProgress drops it so the text draws again. While running, onDraw draws only the drawable,
 * stepping its level by LEVEL_INTERVAL and scheduling the next frame at most once every
 * ANIMATION_RESOLUTION ms, which produces the rotation.
 */
package com.widget.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.widget.R;

/**
 * 圆弧进度条，设置文本内容消失
 */

public class ProgressTextView extends TextView {

    private static final int ANIMATION_RESOLUTION = 400;
    private static final int MAX_LEVEL = 10000;
    private static final int LEVEL_INTERVAL = 2000;

    private long mLastDrawTime;


    public ProgressTextView(Context context) {
        super(context);
    }

    public ProgressTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startProgress() {
        mCurrentDrawable = getResources().getDrawable(R.drawable.progress_gray_rotate);
        mCurrentDrawable.setBounds(0, 0, mCurrentDrawable.getIntrinsicWidth(),
                mCurrentDrawable.getIntrinsicHeight());
        // Offsets are computed once here from the current size, so they don't follow later size
        // changes.
        mLeft = (getWidth() - mCurrentDrawable.getIntrinsicWidth()) / 2;
        mTop = (getHeight() - mCurrentDrawable.getIntrinsicHeight()) / 2;
        mInCircling = true;

        this.postInvalidate();
    }

    public void endProgress() {
        mCurrentDrawable = null;
        mInCircling = false;
        this.postInvalidate();
    }

    public boolean isRunning() {
        return mInCircling;
    }

    int mLeft, mTop;
    // 旋转
    Drawable mCurrentDrawable;
    boolean mInCircling;
    int mDrawableLevel;

    @Override
    protected void onDraw(Canvas canvas) {
        if (mInCircling) {
            if (mCurrentDrawable != null) {
                canvas.save();
                // Levels cycle 2000, 4000, … 10000; at step 6 the level would be 12000, so the
                // counter restarts at 1.
                if (mDrawableLevel * LEVEL_INTERVAL > MAX_LEVEL)
                    mDrawableLevel = 1; // 避免Level值太大
                mCurrentDrawable.setLevel(mDrawableLevel * LEVEL_INTERVAL);

                // 限制刷新间隔
                if (SystemClock.uptimeMillis() - mLastDrawTime >= ANIMATION_RESOLUTION) {
                    mLastDrawTime = SystemClock.uptimeMillis();
                    this.postInvalidateDelayed(ANIMATION_RESOLUTION);
                    mDrawableLevel++;
                }

                canvas.translate(mLeft, mTop);
                mCurrentDrawable.draw(canvas);
                canvas.restore();
            }
        } else {
            super.onDraw(canvas);
        }
    }
}
