/*
 * Finds the first position where the byte pattern dstBuf occurs in srcBuf, scanning start
 * positions from left. right is an inclusive end index.
 */
package com.widget.util;

public class ByteUtil {
    public static int indexof(byte[] srcBuf, int left, int right, byte[] dstBuf) {
        int patternLen = dstBuf.length;
        int z = left;
        // The last start tried is right + 1 - patternLen. With right 9 and a pattern of 3, starts
        // 0 through 7 are checked.
        while (z < right + 2 - patternLen) {
            if (srcBuf[z++] == dstBuf[0]) {
                int j = 1;
                while (j < patternLen && dstBuf[j] == srcBuf[z - 1 + j]) {
                    j++;
                }
                if (j == patternLen) {
                    // z was already advanced past the first matching byte, so the match start is z
                    // - 1.
                    return z - 1;
                }
            }
        }
        return -1;
    }
}
