/*
 * Hands out indices 0..size-1 in random order without repeats until each has come out once, then
 * refills; passing a different size restarts the round.
 */
package com.bravatro.weibo.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** 随机取位置：每一轮把0..size-1都取一遍后才重复 */
public class RandomAll {
	Random mRandom = new Random();
	List<Integer> mLeft = new ArrayList<Integer>();
	int mSize;

	public int getNext(int size) {
		// A non-positive size returns 0 and leaves the state alone.
		if (size <= 0)
			return 0;
		if (size != mSize || mLeft.isEmpty()) {
			mSize = size;
			mLeft.clear();
			for (int i = 0; i < size; i++)
				mLeft.add(i);
		}
		return mLeft.remove(mRandom.nextInt(mLeft.size()));
	}
}
