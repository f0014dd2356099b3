/*
 * Animates two sibling views swapping places. switchPos snapshots the source view into an overlay
 * ImageView, slides that snapshot horizontally from the source's x to the target's x over 300 ms,
 * and when the animation ends swaps the two views' positions in the source's parent. The source
 * view is hidden while its snapshot moves and shown again after the swap. isAniming reports
 * whether a slide is running; only x is animated, so the views are laid out in a row.
 */
package com.widget.extend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 动画切换
 */
public class AnimItemPosFrameLayout extends FrameLayout {
    ImageView cursor;
    View fromView;
    View toView;
    boolean isAniming;

    public AnimItemPosFrameLayout(@NonNull Context context) {
        super(context);
    }

    public AnimItemPosFrameLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public void switchPos(View from, View to) {
        checkAnimImg(from);
        Animation mAnimation;
        Bitmap tagBitmap = getViewBitmap(from);
        cursor.setImageDrawable(tagBitmap != null ? new BitmapDrawable(tagBitmap) : null);
        this.fromView = from;
        this.toView = to;
        int fromx = (int) from.getX();
        int tox = (int) to.getX();
        // getX is each view's position within its parent, and the deltas move the overlay from its
        // own layout position at the top-left of this FrameLayout.
        mAnimation = new TranslateAnimation(fromx, tox, 0, 0);
        // Keeps the snapshot at the target position until onAnimationEnd clears the image.
        mAnimation.setFillAfter(true);
        mAnimation.setDuration(300);
        mAnimation.setAnimationListener(new AnimationListener());
        cursor.startAnimation(mAnimation);
    }

    public boolean isAniming() {
        return isAniming;
    }

    private class AnimationListener implements Animation.AnimationListener {

        @Override
        public void onAnimationStart(Animation animation) {
            fromView.setVisibility(INVISIBLE);
            isAniming = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ViewGroup par = (ViewGroup) fromView.getParent();
            int opos = par.indexOfChild(fromView);
            // toView is looked up in fromView's parent, so both views must share that parent.
            int dpos = par.indexOfChild(toView);

            // The higher index is removed first so the lower one stays valid; for opos 3 and dpos
            // 1, children [a,to,b,from] become [a,from,b,to].
            if (opos > dpos) {
                par.removeViewAt(opos);
                par.removeViewAt(dpos);
                par.addView(fromView, dpos);
                par.addView(toView, opos);
            } else {
                par.removeViewAt(dpos);
                par.removeViewAt(opos);
                par.addView(toView, opos);
                par.addView(fromView, dpos);
            }
            fromView.setVisibility(VISIBLE);
            cursor.setImageDrawable(null);
            cursor.setVisibility(INVISIBLE);
            if (fromView != null) {
                fromView.setDrawingCacheEnabled(false);
            }
            isAniming = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    /**
     * Drawing cache is switched on here and switched off again in onAnimationEnd.
     */
    private Bitmap getViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        return v.getDrawingCache();
    }

    /**
     * The overlay is created once, sized to the first source view; later calls reuse it at that
     * size and only make it visible.
     */
    private void checkAnimImg(View cur) {
        if (cursor != null) {
            cursor.setVisibility(View.VISIBLE);
            return;
        }
        cursor = new ImageView(getContext());
        addView(cursor, new FrameLayout.LayoutParams(cur.getWidth(), cur.getHeight()));
    }
}
