/*
 * Keeps the first mSize entries of mKeys in ascending order, finds keys by binary search, inserts
 * at the complement of a failed search and shifts left on removal. No stored count is ever zero or
 * negative.
 */
package com.widget.util;

/**
 * int key -> count, kept as sorted key/value arrays. A key whose count drops to 0 or below is
 * removed, and get answers 0 for any key not held.
 */
public class SparseCountArray {
    private int[] mKeys;
    private int[] mValues;
    private int mSize;

    public SparseCountArray() {
        this(10);
    }

    public SparseCountArray(int initialCapacity) {
        // A capacity of 0 uses shared empty arrays; the first insert allocates new ones.
        if (initialCapacity == 0) {
            mKeys = EmptyArray.INT;
            mValues = EmptyArray.INT;
        } else {
            mKeys = ArrayUtils.newUnpaddedIntArray(initialCapacity);
            // The unpadded array may be longer than requested, so the values array copies its
            // length.
            mValues = new int[mKeys.length];
        }
    }

    public int get(int key) {
        int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
        return i < 0 ? 0 : mValues[i];
    }

    public void incr(int key, int n) {
        int i = ContainerHelpers.binarySearch(mKeys, mSize, key);
        if (i >= 0) {
            mValues[i] += n;
            if (mValues[i] <= 0) removeAt(i);
        } else if (n > 0) {
            // ~i is the insertion point that keeps keys sorted. Example: keys {2,5} and key 3 give
            // a search result of -2, so ~(-2) = 1.
            i = ~i;
            mKeys = ArrayUtils.insert(mKeys, mSize, i, key);
            mValues = ArrayUtils.insert(mValues, mSize, i, n);
            mSize++;
        }
    }

    public void decr(int key, int n) {
        incr(key, -n);
    }

    private void removeAt(int i) {
        // The tail shifts left by one; the stale last slot lies past mSize and is never read.
        System.arraycopy(mKeys, i + 1, mKeys, i, mSize - i - 1);
        System.arraycopy(mValues, i + 1, mValues, i, mSize - i - 1);
        mSize--;
    }
}
