/*
 * Wraps a stream so a bulk read keeps reading until the requested length is filled or the wrapped
 * stream ends.
 */
package com.widget.http;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

/** 智能数据读取 并不特色，全部读取指定的起始位置和长度
 */
public class BufullInputStream extends InputStream {

    private InputStream is;

    public BufullInputStream(InputStream is){
        this.is = is;
    }

    @Override
    public int read(@NonNull byte[] buffer, int offset, int length) throws IOException {
        // Example: length 100 with reads of 40 and 60 returns 100; end of stream after 30 returns
        // 30, and after nothing returns -1.
        int rc = 0, off = offset, rs = length, total = 0;
        while(rc != -1){
            rc = is.read(buffer, off + total,  rs-total);
            if(rc > 0){
                total += rc;
                if(total == length) break;
            }
        }

        return total > 0 ? total : -1;
    }

    @Override
    public void close() throws IOException {
        is.close();
    }

    @Override
    public int read() throws IOException {
        return 0;
    }
}
