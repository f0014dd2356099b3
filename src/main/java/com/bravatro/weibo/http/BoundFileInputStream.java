/*
 * Reads a file through FileInputStream but caps the bytes handed out at len. available reports the
 * remaining count, and read(byte[],int,int) clamps each request to it, returning -1 once none
 * remain.
 */
package com.bravatro.weibo.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BoundFileInputStream extends FileInputStream {
	int mRemainCount;
	File mFile;
	
	public BoundFileInputStream(File file, int len) throws FileNotFoundException {
		super(file);
		mFile = file;
		mRemainCount = len;
	}
	
	@Override
	public int available() throws IOException {
		return mRemainCount;
	}
	
	@Override
	public int read(byte[] buffer, int offset, int count) throws IOException {
		if (count > mRemainCount) {
			if (mRemainCount<1)
				return -1;
			count = mRemainCount;
		}
		int ret = super.read(buffer, offset, count);
		mRemainCount -= ret;
		return ret;
	}
	
	
	
}
