/*
 * Parses a raw HTTP response head into name/value pairs plus the status code, Content-Length and,
 * for a 206 reply, the Content-Range numbers. parseHead appends to the list without emptying it,
 * so call clear first when an instance is reused.
 */
package com.bravatro.weibo.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HeaderGroup {

	List<String[]> ls = new ArrayList<String[]>(16);
	
	public void addHeader(String name, String value) {
		ls.add(new String[]{name, value});
	}
	
	public String getHeader(String head) {
		for (int i=0, count=ls.size(); i < count; i++) {
			if (head.equalsIgnoreCase(ls.get(i)[0])) 
				return ls.get(i)[1];
		}
		return null;
	}

	int[] mRange;   //最终文件在服务端的保存的区间  <0 ~ 100/200> , 单位字节
	int mStatus; //http返回状态
	public int getStatus() {
		return mStatus;
	}
	public int[] getRange() {
		return mRange;
	}
	int mContentLen;   //'content-length'返回大小，!!!注意只是实际下载的文件大小
	public int getContentLegth() {
		return mContentLen;
	}
	
	public void clear() {
		mRange = null;
		mContentLen = 0;
		mStatus = 0;
		ls.clear();
	}
	
	
	public void parseHead(byte[] buf, int offset, int count) {
		
		String temp;
		BufferedReader in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, offset, count)));
		
		try {
			String line = in.readLine();
			// The code is taken from a fixed position after a 9-character prefix such as "HTTP/1.1
			// ", so "HTTP/1.1 206 Partial Content" gives 206.
			mStatus = Integer.parseInt(line.substring(9, 12));
			
			int p;
			// Starts with the status line. Names are stored as sent, and getHeader matches them
			// case-insensitively, first match winning.
			for (; line != null; line = in.readLine()) {
				p = line.indexOf(':');
				if (p>=0) {
					addHeader(line.substring(0, p), line.substring(p+1).trim());
				}
			}

			temp = getHeader("Content-Length");
			// A missing header leaves 0.
			mContentLen = (temp!=null) ? Integer.parseInt(temp) : 0;
			
			if (mStatus == 206) {
				temp = getHeader("Content-Range");
				if (temp==null) {
					// A 206 reply without Content-Range leaves mRange null.
					return ;
				}
				mRange = new int[3];
				int ss1 = temp.indexOf('-');
				// Skips the 6-character unit prefix, so "bytes 0-99/1000" gives mRange[0] 0 and,
				// below, mRange[1] 99.
				mRange[0] = Integer.parseInt(temp.substring(6, ss1));
				
				int ss = temp.indexOf('/', ss1+1);
				if (ss>-1) {
					mRange[1] = Integer.parseInt(temp.substring(ss1+1, ss));
					// A total after '/' goes to the third slot, so in the example mRange[2] is
					// 1000.
					if (temp.length()>ss+1)
						mRange[2] = Integer.parseInt(temp.substring(ss+1));
				}	
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
