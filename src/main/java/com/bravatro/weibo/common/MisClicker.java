/*
 * Reports whether this call came less than one second after the previous one.
 */
package com.bravatro.weibo.common;

public class MisClicker {

	static long timeAt;

	static public boolean occur() {
		boolean result = (System.currentTimeMillis() - timeAt) < 1000;
		timeAt = System.currentTimeMillis();
		return result;
	}
}
