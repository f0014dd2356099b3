/*
 * Hands out the stream's internal byte buffer instead of a copy of it.
 */
package com.bravatro.weibo.common;

import java.io.ByteArrayOutputStream;

/** 不能直接访问ByteArrayOutputStream.buf属性，所以写一个空的子类，将toByteArray方法设置成返回buf属性 */
@SuppressWarnings("serial")
public class ByteArrayOutStream extends ByteArrayOutputStream {
	/** 直接返回buf保存的字节数据 */
	@Override
	public synchronized byte[] toByteArray() {
		// The array's length is the buffer capacity, not the number of bytes written, so callers
		// must read only the first size() bytes.
		return buf;
	}
}
