/*
 * Declares the callback that receives a swipe menu item click through its menu bridge.
 */
package com.widget.swipe;

public interface SwipeMenuItemClickListener {
    void onItemClick(SwipeMenuBridge menuBridge);
}
