/*
 * Shared constants for the downloader (timeouts and poll interval in milliseconds, redirect limit,
 * CRLF bytes) and two helpers: one pulls a header value out of raw response bytes, the other
 * splits a Content-Range value into numbers.
 */
package com.widget.http;

import com.widget.util.ByteUtil;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public final class Http {

    public final static String HTTP_LOCAL_DOMAIN = "http://localhost";

    public final static int TIME_OUT_WRITE = 10000;
    public final static int TIME_OUT_CONNECT = 8000;
    public final static int REDIRECT_MAX = 5;
    public final static int SLEEP_INTERVAL = 200;

    public final static byte[] CRLF_B = new byte[]{'\r', '\n'};

    /**
     * key must carry its colon, as in "Content-Length:". The match is case-insensitive; the
     * result is the trimmed text up to the next CRLF, or null.
     */
    public static String getHeadValue(byte[] head, int headLen, String key) {
        try {
            byte[] keyB = key.getBytes("utf-8");
            // Decoding as ISO-8859-1 maps each byte to one char, so an index in the lowered string
            // is also a byte offset into head.
            int index = new String(head, 0, headLen, "ISO-8859-1").toLowerCase(Locale.ROOT).indexOf(key.toLowerCase(Locale.ROOT));
            if (index > 0) {
                int end = ByteUtil.indexof(head, index + keyB.length, headLen - 1, CRLF_B);
                if (end > index) {
                    return new String(head, index + keyB.length, end - index - keyB.length).trim();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static int[] getContentRange(String content_range) {
        // All three values stay 0 for a null argument; substring(6) skips the "bytes " prefix, so
        // "bytes 200-299/1000" gives {200, 299, 1000}.
        int[] mRange = new int[3];
        if (content_range != null) {
            int end_index = content_range.indexOf('-');
            mRange[0] = Integer.parseInt(content_range.substring(6, end_index));
            int len_index = content_range.indexOf('/', end_index + 1);
            if (len_index > -1) {
                mRange[1] = Integer.parseInt(content_range.substring(end_index + 1, len_index));
                if (content_range.length() > len_index + 1) {
                    mRange[2] = Integer.parseInt(content_range.substring(len_index + 1));
                }
            }
        }
        return mRange;

    }

}
