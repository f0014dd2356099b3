package com.widget.crypt;

/**
 * Holds three public string fields and one shared static instance.
 */
public class CryptMeta {
	public String s;
	public String t;
	public String v;

	public static CryptMeta Using;

}
