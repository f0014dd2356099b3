/*
 * Splits a URL at a chosen separator character into a body and key=value pairs, then looks up and
 * URL-decodes values on demand. The constructor does all the splitting once, and getParam only
 * scans the stored pairs.
 */
package com.bravatro.weibo.common;

import java.net.URLDecoder;

public class HttpUrl {
	String body;
	String params;
	String[][] keyValues;

	// 识别url中的参数部分，未做url验证，外部调用时尽量提前验证
	public HttpUrl(String url, char spit) {
		int pos = url.indexOf(spit);
		// A separator among the last two characters leaves no parameters: for "page?x" the
		// separator is at 4 and length minus two is 4, so only "page" is kept.
		if (pos == -1 || pos >= url.length() - 2) {
			// 不处理非法url
			body = url.substring(0, pos == -1 ? url.length() : pos);
		} else {
			body = url.substring(0, pos);
			String[] slist = url.substring(pos + 1).split("&");
			// Pieces that are not exactly one key and one value, such as "a=" or "a=b=c", keep
			// this empty array, and getParam skips them.
			keyValues = new String[slist.length][0];
			for (int i = 0; i < slist.length; i++) {
				String[] pair = slist[i].split("=");
				if (pair.length == 2) {
					keyValues[i] = pair;
				}
			}
		}
	}

	public String getBody() {
		return body;
	}

	public String getParam(String key) {
		String value = null;
		if (keyValues != null) {
			// The first pair whose key matches wins; key must not be null.
			for (int i = 0, size = keyValues.length; i < size; i++) {
				// 跳过不是key=value形式的参数
				if (keyValues[i].length == 2 && key.equals(keyValues[i][0])) {
					value = keyValues[i][1];
					if (value != null) {
						value = URLDecoder.decode(value);
					}
					break;
				}
			}
		}
		return value;
	}
}
