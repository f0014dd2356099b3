/*
 * Keeps a sorted set of disjoint, non-touching inclusive int ranges as start/end pairs in one
 * growable array, and merges each inserted range with any range it overlaps or abuts. Callers
 * check coverage with isExist, legthOfBlock and isAllFile. importBound loads pairs from a
 * comma-separated file and remembers that file. exportBound writes toString back to it, but only
 * after an insert since the last export.
 */
package com.bravatro.weibo.http;

import com.bravatro.weibo.common.FileIO;

import java.io.File;

public class BoundArray {
	int mArray[],      // |start1 | end1 | start2 | end2 |
		mSize = 0, mLen = 10;
	File mStoreFile;


	public BoundArray() {
		mArray = new int[mLen];
	}

	/**
	 * Set by insert and cleared by exportBound; clear leaves it unchanged.
	 */
	boolean mChanged;
	public synchronized void insert(int start, int end) {
		mChanged = true;
		// A range that starts more than one past the last end is simply appended.
		if (mSize == 0 || start > mArray[mSize-1]+1) {
			checkCapacity();
			mArray[mSize++] = start;
			mArray[mSize++] = end;
			return;
		} 
		if (start == mArray[mSize-1]+1) {
			mArray[mSize-1] = end;
			return;
		}
		// start < mArray[mSize-1]
		checkCapacity();

		// Pairs wholly before the new range are copied down to cur. Overlapping or adjacent pairs
		// are folded into start/end. At the first pair beyond end+1, the rest shift to cur+2. For
		// example, [0,9],[20,29] with insert(8,21) becomes [0,29] and mSize is 2.
		int cur = 0, insertPos=-1;
		for (int j=0; j < mSize;) {
			if (end+1 < mArray[j]) {
				insertPos = j;
				System.arraycopy(mArray, j, mArray, cur+2, mSize-insertPos);
				mArray[cur++] = start;
				mArray[cur++] = end;
				cur += mSize-insertPos;
				break;
			}

			if (start-1 > mArray[j+1]) {
				mArray[cur++] = mArray[j];
				mArray[cur++] =	mArray[j+1];
				j+=2;
				continue ;
			}

			start = (start<mArray[j]) ? start : mArray[j];
			end = (end>mArray[j+1]) ? end : mArray[j+1];
			j+=2;
		}

		if (insertPos==-1) {
			mArray[cur++] = start;
			mArray[cur++] = end;
		} 
		mSize = cur;
	}


	private void checkCapacity() {

		// mSize and mLen stay even, so growing only when the array is full still leaves the two
		// extra slots that insert writes.
		if (mSize == mLen) {
			int newArray[] = new int[2*mLen];
			System.arraycopy(mArray, 0, newArray, 0, mLen);
			mLen *= 2;
			mArray = newArray;
		}
	}

	public synchronized boolean isExist(int start, int len) {
		// True only when one range holds start and reaches at least len values from it; for
		// example, [0,99] with start 90 allows len up to 10.
		for (int i=0; i < mSize; i+=2) 
			if (start<=mArray[i+1] && start>=mArray[i] && (mArray[i+1] - start + 1) >= len)   //in range
				return true;
		return false;
	}

	
	public synchronized int legthOfBlock(int start) {
		for (int i=0; i < mSize; i+=2) 
			if (start<=mArray[i+1] && start>=mArray[i])   //in range
				return mArray[i+1] - start + 1;
		return 0;
	}

	public synchronized boolean isAllFile(int fileLen) {
		// Needs exactly one range covering 0..fileLen-1 and a length over 102400.
		return (mSize==2 && mArray[0]==0 && mArray[1]==fileLen-1 && fileLen>1024*100);
	}

	public synchronized void clear() {
		mSize = 0;
	}

	public synchronized void importBound(File f) {
		// The file is remembered even when it does not exist yet, so a later exportBound can
		// create it.
		mStoreFile = f;

		if (!f.exists()) 
			return;
		try {
			byte buf[] = FileIO.readFile(f);
			String c[];
			// An empty file or an odd count keeps the current ranges. A bad number throws and is
			// caught below, which also keeps them.
			if (buf==null || buf.length<1 || (c=new String(buf).split(",")).length%2!=0 || c.length<=0) 
				return ;

			int array[] = new int[c.length];
			for (int i=0, len=c.length; i < len; i++) 
				array[i] = Integer.parseInt(c[i]);
			
			/*
			 * replace current boundary array
			 */
			if (mLen > c.length)
				System.arraycopy(array, 0, mArray, 0, c.length);
			else {
				mArray = array;
				mLen = c.length;
			}
			mSize = c.length;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void exportBound() {
		if (mChanged && mSize>0 && mStoreFile!=null) 
			FileIO.writeFile(toString(), mStoreFile.getPath());
		mChanged = false;
	}

	public synchronized void delBoundFile() {
		if (mStoreFile!=null)
			mStoreFile.delete();
		mStoreFile = null;
	}
	
	public File getBoundFile() {
		return mStoreFile;
	}
	
	@Override
	public String toString() {
		StringBuilder sBuilder = new StringBuilder();
		// Writes every pair as "start,end" joined by commas, the format importBound reads back.
		for (int i=0; i < mSize; i++) 
			sBuilder.append(mArray[i]).append(",");
		if (sBuilder.length() > 0)
			sBuilder.setLength(sBuilder.length()-1);
		return sBuilder.toString();
	}

}
