/*
 * Parses the service's JSON replies with fastjson after filterBody cuts out the payload. Any
 * exception is printed and logged with the input, and null is returned.
 */
package com.widget.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.widget.Logger;

import java.util.List;

public class JsonHelper {
	public static final <T> T parseObject(String jsonStr, Class<T> clazz) {
		 
		try {
			// Classes whose direct superclass is JsonCompTag are parsed from the whole reply; all
			// others are parsed from the inner object.
			return JSON.parseObject(filterBody(jsonStr, clazz.getSuperclass() != JsonCompTag.class, false),  clazz);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(jsonStr);
		}
		return null;
	}
	
	public static final <T> T parseObjectNoFilter(String jsonStr, Class<T> clazz) {
		
		try {
			return JSON.parseObject(jsonStr,  clazz);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(jsonStr);
		}
		return null;
	}
	
	public static final <T> List<T> parseArray(String jsonStr, final Class<T> clazz) {
		
		try {
			return JSON.parseArray(filterBody(jsonStr, true, true), clazz);
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(jsonStr);
		}
		return null;
	}

	public static final JSONArray parseArray(String jsonStr) {
		
		try {
			return JSON.parseArray(filterBody(jsonStr , true, true));
			
		} catch (Exception e) {
			e.printStackTrace();
			Logger.e(jsonStr);
		}
		return null;
	}
	/**
	 * 过滤json多余字符串
	 * @param atTop 要解析成javabean或本身为json-array时，为 true 
	 */
	private static String filterBody(String body, boolean dropHead,
			boolean atTop) {

		// Example: {"code":0,"content":[{"a":1}]} with dropHead and atTop. start moves from the
		// outer '{' to '[', and the second closing bracket from the end is ']', so [{"a":1}] is
		// returned.
		int count = 0;
		int start = 0;
		int end = 0;
		int len = body.length();
		for (int i = 0; i < len; i++) {
			if (body.charAt(i) == '{') {
				start = i;
				break;
			}
		}
		if (dropHead) {
			char ch = atTop ? '[' : '{';
			for (int i = start + 1, length = body.length(); i < length; i++) {
				if (body.charAt(i) == ch) {
					start = i;
					break;
				}
			}
		}

		count = dropHead ? 2 : 1;
		for (int i = body.length() - 1; i > -1; i--) {
			if (body.charAt(i) == '}' || body.charAt(i) == ']') {
				if (--count == 0) {
					end = i;
					break;
				}
			}
		}
		if ((start > 0 || !dropHead) && end > start)
			return body.substring(start, end + 1);

		// Fallback when no inner bracket was found: returns the text after the last ':' up to the
		// final '}'.
		start = body.lastIndexOf(':');
		end = body.lastIndexOf('}');
		if (end > start && start > 0)
			return body.substring(start + 1, end);

		return null;
	}

}
