package com.widget.swipe;

/**
 * What a menu click is about: the list row (adapter position) whose menu was clicked.
 */
public class SwipeMenuBridge {
    private final int adapterPosition;

    public SwipeMenuBridge(int adapterPosition) {
        this.adapterPosition = adapterPosition;
    }

    public int getAdapterPosition() {
        return adapterPosition;
    }
}
