/*
 * Reserves room after each item of a linear RecyclerView and draws the divider drawable in it.
 * getItemOffsets sizes the gap to the drawable's intrinsic height or width, and onDraw places the
 * drawable in the same gap. hasDivider decides per child for both, so the gap and the drawing stay
 * in step.
 */
package com.widget.extend;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the divider drawable between the items of a linear list (VERTICAL: below each item,
 * HORIZONTAL: right of it); with setDividerTail(false) none after the last item.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Drawable divider;
    private final int orientation;
    private boolean dividerTail = true;

    public DividerDecoration(Context context, int orientation, Drawable divider) {
        this.orientation = orientation;
        this.divider = divider;
    }

    public void setDividerTail(boolean dividerTail) {
        this.dividerTail = dividerTail;
    }

    private boolean hasDivider(View child, RecyclerView parent) {
        // With the tail off, the last adapter item and any child without an adapter position get
        // no divider; with 5 items, positions 0 to 3 do and 4 does not.
        if (dividerTail) return true;
        int pos = parent.getChildAdapterPosition(child);
        return pos != RecyclerView.NO_POSITION && pos < parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            // Space below the item only, equal to the drawable's intrinsic height.
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent)) continue;
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == LinearLayoutManager.VERTICAL) {
                // Starts below the bottom margin and follows translationY, so dividers move with
                // item animations.
                int top = child.getBottom() + lp.bottomMargin + Math.round(child.getTranslationY());
                // Spans the list's width inside its left and right padding.
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + divider.getIntrinsicHeight());
            } else {
                // Horizontal lists work the same way: the divider sits right of the margin,
                // follows translationX, and spans the height inside the padding.
                int left = child.getRight() + lp.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(),
                        parent.getHeight() - parent.getPaddingBottom());
            }
            divider.draw(c);
        }
    }
}
