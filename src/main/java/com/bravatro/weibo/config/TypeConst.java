/*
 * Holds an int constant for a download-complete notice type.
 */
package com.bravatro.weibo.config;

public class TypeConst {
	public static final int NOTICE_DOWNLOAD_COMPLETE=100;
}
