package com.widget.swipe;

import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the menu that a SwipeMenuLayout reveals, laid out side by side.
 */
public class SwipeMenu {
    private final SwipeMenuLayout layout;
    private final List<SwipeMenuItem> items = new ArrayList<>();

    public SwipeMenu(SwipeMenuLayout layout) {
        this.layout = layout;
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }

    List<SwipeMenuItem> getMenuItems() {
        return items;
    }

    public int getOrientation() {
        return LinearLayout.HORIZONTAL;
    }
}
