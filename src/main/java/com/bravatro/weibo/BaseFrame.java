package com.bravatro.weibo;

/**
 * Frame of a screen: its title bar and what Back does.
 */
public interface BaseFrame {
	void setBar(int barStyle, String title);
	void onKeyBack();
	void resume();
}
