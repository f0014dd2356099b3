package com.bravatro.weibo.http;

import com.bravatro.weibo.common.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class Http {
	public final static int 
	TIME_OUT_CONNECT = 1000*8,
	TIME_OUT_WRITE = 1000*10,    //for socket read or write time out
	REDIRECT_MAX = 5,
	SLEEP_INTERVAL = 200;
	
	public static final String HTTP_LOCAL_DOMAIN = "http://localhost";
	/**
	 * Returns the trimmed text between key and the next CRLF, so a key should include its ':'.
	 * The key matches in any case. Gives null when not found or when the match is at index 0.
	 */
	public static String getHeadValue(byte[] headBuf, int len, String key) {
		int index, indexT;

		try {
			byte[] bKey = key.getBytes("utf-8");
			if ((index=new String(headBuf, 0, len, "ISO-8859-1").toLowerCase(Locale.ROOT).indexOf(key.toLowerCase(Locale.ROOT))) > 0) {
				if ((indexT=ByteUtil.indexof(headBuf, index + bKey.length, len-1, CRLF_B)) > index)
					return new String(headBuf, index+bKey.length, indexT-index-bKey.length).trim();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return null;
	}
	public final static byte CRLF_B[] = new byte[]{'\r','\n'};
}
