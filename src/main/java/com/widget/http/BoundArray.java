/*
 * Keeps a sorted list of disjoint, inclusive integer ranges, stored flat as start/end pairs, and
 * merges each inserted range with any range it overlaps or touches. Callers ask how many covered
 * positions run on from a location, test whether one range spans a whole file, and save or load
 * the list as comma-separated text in the store file given to importBound. Every public method
 * except getBoundFile and toString locks on the instance. exportBound writes only when an insert
 * happened since the last export.
 */
package com.widget.http;

import com.widget.util.FileIO;

import java.io.File;

public class BoundArray {

    /**
     * The pair at even index i and i + 1 holds a range's first and last position; pairs stay
     * ascending with a gap of at least one between them.
     */
    int[]      mArray;
    /**
     * Count of ints in use, always even: twice the number of ranges.
     */
    int mSize = 0;
    /**
     * Capacity of mArray; it starts at 10 and doubles, so it stays even and one more pair always
     * fits while mSize is below it.
     */
    int mLen  = 10;
    File mStoreFile;
    /**
     * Set by insert and cleared by exportBound, so unchanged data is not rewritten.
     */
    boolean mChanged;

    public BoundArray() {
        mArray = new int[mLen];
    }

    public void insert(int start, int end) {
        synchronized (this) {
            mChanged = true;

            // no data || 追加到文件尾
            if (mSize == 0 || start > mArray[mSize - 1] + 1) {
                // A range starting at least two past the last end leaves a gap, so it becomes a
                // new last pair.
                checkCapacity();
                mArray[mSize++] = start;
                mArray[mSize++] = end;
            }// 追加到文件尾 size > 1
            else if (start == mArray[mSize - 1] + 1) {
                // Starting right after the last end extends the last range; last [20,29] with
                // insert(30,45) gives [20,45].
                mArray[mSize - 1] = end;
            }// 追加到第一块文件尾
            else if (start == mArray[1] + 1 && end + 1 < mArray[2]) {
                // Extends the first range when the new one starts right after it and still ends at
                // least two before the second range begins.
                mArray[1] = end;
            }// 合并中间一些块
            else {
                //search index
                checkCapacity();
                // checkCapacity ran first because inserting without any merge needs two more
                // slots. Pairs ending more than one before start are kept and compacted to wIndex,
                // pairs overlapping or touching [start, end] are folded into start and end, and
                // the scan stops at the first pair starting after end + 1.
                int i = 0, wIndex = 0;
                for (; i < mSize; i += 2) {
                    if (end + 1 >= mArray[i]) {
                        if (start - 1 > mArray[i + 1]) {
                            mArray[wIndex++] = mArray[i];
                            mArray[wIndex++] = mArray[i + 1];
                        } else {
                            if (start >= mArray[i])
                                start = mArray[i];
                            if (end <= mArray[i + 1])
                                end = mArray[i + 1];
                        }
                    } else {
                        break;
                    }
                }

                // The tail from i on is shifted to sit after the new pair. Example:
                // [0,9],[20,29],[40,49] with insert(25,35) keeps [0,9], widens to [20,35], stops
                // at 40, and gives [0,9],[20,35],[40,49] with mSize 6.
                if (i < mSize) {
                    System.arraycopy(mArray, i, mArray, wIndex + 2, mSize - i);
                    mArray[wIndex++] = start;
                    mArray[wIndex++] = end;
                    // wIndex already counts the new pair, so the size is kept pairs plus the new
                    // one plus the shifted tail.
                    mSize = mSize - i + wIndex;
                } else {
                    mArray[wIndex++] = start;
                    mArray[wIndex++] = end;
                    mSize = wIndex;
                }
            }
        }
    }

    private void checkCapacity() {
        // Grows only when full; the copy keeps every pair at the same index.
        if (mSize == mLen) {
            int t[] = new int[mLen * 2];
            System.arraycopy(mArray, 0, t, 0, mLen);
            mLen *= 2;
            mArray = t;
        }
    }

    /**
     * Returns how many covered positions run from location to the end of its range, both ends
     * counted; range [0,99] and location 40 give 60, an uncovered location gives 0.
     */
    public int exist(int location) {
        synchronized (this) {
            for (int i = 0; i < mSize; i += 2) {
                if (location <= mArray[i + 1] && location >= mArray[i]) {
                    return mArray[i + 1] - location + 1;
                }
            }
            return 0;
        }
    }

    /**
     * Same lookup and result as exist.
     */
    public int legthOfBlock(int start) {
        synchronized (this) {
            for (int i = 0; i < mSize; i += 2) {
                if (start <= mArray[i + 1] && start >= mArray[i]) {
                    return mArray[i + 1] - start + 1;
                }
            }
            return 0;
        }
    }

    public synchronized boolean isAllFile(int fileLen) {
        // True only for a single range from 0 to fileLen - 1, and only when fileLen exceeds 100 *
        // 1024.
        return mSize == 2 && mArray[0] == 0 && mArray[1] == fileLen - 1 && fileLen > 100 * 1024;
    }

    /**
     * Drops all ranges but keeps the capacity and the mChanged flag.
     */
    public synchronized void clear() {
        mSize = 0;
    }

    public void importBound(File f) {
        synchronized (this) {
            // The file is remembered even when missing or unreadable, so a later exportBound
            // writes to it.
            mStoreFile = f;
            if (f.exists()) {
                try {
                    byte[] temp = FileIO.readFile(f);
                    if (temp != null && temp.length > 0) {
                        String bounds[] = new String(temp).split(",");
                        // An empty or odd count of numbers is ignored and the current ranges stay
                        // as they are.
                        if (bounds.length % 2 == 0 && bounds.length > 0) {
                            int[] array = new int[bounds.length];
                            int i = 0;
                            for (String entry : bounds) {
                                array[i++] = Integer.parseInt(entry);
                            }
                            // Loaded pairs go into the existing array when it has spare room;
                            // otherwise the parsed array replaces it, with capacity equal to the
                            // count.
                            if (mLen > bounds.length) {
                                //fill
                                System.arraycopy(array, 0, mArray, 0, bounds.length);
                            } else {
                                mArray = array;
                                mLen = bounds.length;
                            }
                            mSize = bounds.length;
                        }
                    }
                } catch (Exception e) {
                    // A number that fails to parse is printed and leaves the ranges unchanged.
                    e.printStackTrace();
                    return;
                }
            }
        }

    }

    public synchronized void exportBound() {
        if (mChanged && mSize > 0 && mStoreFile != null) {
            FileIO.writeFile(toString(), mStoreFile.getPath());
        }
        // The flag is cleared even when nothing was written.
        mChanged = false;
    }

    public synchronized void delBoundFile() {
        if (mStoreFile != null) {
            // With the file forgotten, later exportBound calls write nothing.
            mStoreFile.delete();
        }
        mStoreFile = null;
    }

    public File getBoundFile() {
        return mStoreFile;
    }

    @Override
    public String toString() {
        // Joins every used int with commas, as in "0,9,20,29", the form importBound reads; no
        // ranges gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mSize; i++) {
            sb.append(mArray[i]);
            sb.append(",");
        }
        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }
}
