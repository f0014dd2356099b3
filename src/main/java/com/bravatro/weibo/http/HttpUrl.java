/*
 * Splits a URL string at the first selector character into a body and key=value parameters, with
 * static UTF-8 URL encode and decode helpers.
 */
package com.bravatro.weibo.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * http地址
 *
 */
public class HttpUrl{
	String body, params;
	String[][] keyValues;
	
	public HttpUrl(String url, char selector){
		int index = url.indexOf(selector);
		
		body = url.substring(0, index == -1 ? url.length():index);
		// Parameters are parsed only if at least two characters follow the selector, e.g. "a?x=1"
		// yields x but "a?x" yields none.
		if(index != -1 && index < url.length() - 2){
			String[] kv = url.substring(index+1).split("&");
			keyValues = new String[kv.length][0];
			for(int i=0, j=kv.length; i<j; ++i){
				// Entries not split into exactly two parts, such as "flag" or "a=b=c", stay empty
				// arrays.
				String[] pair = kv[i].split("=");
				if(pair.length == 2){
					keyValues[i] = pair;
				}
			}
		}
	}
	
	public String getBody(){
		return body;
	}
	
	public String getParam(String key){
		if(keyValues != null){
			for(int i=0, j=keyValues.length; i<j; ++i){
				// 跳过不是 key=value 形式的参数
				if(keyValues[i].length == 2 && key.equals(keyValues[i][0])){
					String ret = keyValues[i][1];
					// Values are URL-decoded on each lookup; keys are matched as stored.
					if(ret != null)
						ret = decode(ret);
					return ret;
				}
			}
		}
		return null;
	}
	
	/**
	 * url编码
	 * @param str
	 * @return
	 */
	public static String encode(String str){
		try {
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * 解码
	 * @param str
	 * @return
	 */
	public static String decode(String str){
		try {
			return URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return "";
	}
}
