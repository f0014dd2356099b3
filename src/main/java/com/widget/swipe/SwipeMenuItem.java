/*
 * Describes one menu button with chained setters that return this; SwipeMenuView reads the
 * package-private getters to build a TextView per item.
 */
package com.widget.swipe;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;

/**
 * One button of a swipe menu; sizes are pixels or ViewGroup.LayoutParams constants.
 */
public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private String text;
    /**
     * When unset this stays 0, which as an ARGB colour is fully transparent.
     */
    private int textColor;
    /**
     * Both sizes default to WRAP_CONTENT and are passed as-is to the button's LinearLayout params.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    public SwipeMenuItem setBackground(int resId) {
        // The drawable is resolved at once through the stored context, not when the menu is built.
        background = ContextCompat.getDrawable(context, resId);
        return this;
    }

    public SwipeMenuItem setText(String text) {
        this.text = text;
        return this;
    }

    public SwipeMenuItem setTextColor(int color) {
        textColor = color;
        return this;
    }

    public SwipeMenuItem setWidth(int width) {
        this.width = width;
        return this;
    }

    public SwipeMenuItem setHeight(int height) {
        this.height = height;
        return this;
    }

    Drawable getBackground() {
        return background;
    }

    String getText() {
        return text;
    }

    int getTextColor() {
        return textColor;
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }
}
