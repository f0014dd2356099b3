/*
 * Two short codes for the network notice setting: 0 every time, 1 once.
 */
package com.bravatro.weibo.set;

public class SetValConst {

	public static final short NET_NOTICE_EVERY = 0;
	public static final short NET_NOTICE_ONCE = 1;
}
