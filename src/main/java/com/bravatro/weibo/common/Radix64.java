/*
 * Encodes a long as a base-64 digit string, most significant digit first, using the DIGITS table.
 */
package com.bravatro.weibo.common;

/** 把数字写成64进制短串(0-9a-zA-Z-_)，用于分享链接 */
public class Radix64 {
	static final char[] DIGITS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_".toCharArray();

	public String parse(long value) {
		StringBuilder sb = new StringBuilder();
		do {
			sb.append(DIGITS[(int) (value & 63)]);
			// The unsigned shift makes negative values end too, after at most 11 digits; e.g. 100
			// gives digits 36 then 1, reversed to "1A".
			value >>>= 6;
		} while (value != 0);
		return sb.reverse().toString();
	}
}
