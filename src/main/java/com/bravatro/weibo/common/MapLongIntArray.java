package com.bravatro.weibo.common;

import java.util.Arrays;

public class MapLongIntArray {

	long[] mKeys;
	int[] mValues;

	/**
	 * Sorts keys and carries values along. The position trick only holds for fewer than 1000
	 * entries. Example: k={7,3} gives 7000,3001, sorted 3001,7000, positions 1,0.
	 */
	public void setValues(long[] k, int[] v) {
		int len = k.length;
		long[] keysTmp = new long[len];
		int i;
		// encode the original position in the low three decimal digits so it survives sorting
		for (i = 0; i < len; i++) {
			keysTmp[i] = k[i] * 1000 + i;
		}

		Arrays.sort(keysTmp);

		int[] valuesTmp = new int[len];
		for (i = 0; i < len; i++) {
			int index = (int) (keysTmp[i] % 1000);
			keysTmp[i] = k[index];
			valuesTmp[i] = v[index];
		}
		mKeys = keysTmp;
		mValues = valuesTmp;
	}

	public int get(long k) {
		int dest = Arrays.binarySearch(mKeys, k);
		// Missing keys give Integer.MIN_VALUE.
		return dest >= 0 ? mValues[dest] : Integer.MIN_VALUE;
	}

}
