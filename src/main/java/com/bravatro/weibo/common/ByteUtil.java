/*
 * Finds where a byte sequence first occurs, in order, inside a byte array.
 */
package com.bravatro.weibo.common;

public class ByteUtil{
	/** 查找要有一样的字节，并且顺序也相同 */
	public static int indexof(byte[] src,int pos,int end,byte[] dest){
		int lenD = dest.length;
		for(int i=pos;i<end+2-lenD;i++)
			if (src[i] == dest[0]) {
				int j=1;
				while(j<lenD && dest[j]==src[i+j]){
					j++;
				}
				if(j==lenD) return i;
			}
		return -1;
	}
}
