/*
 * Reads a file as a stream limited to a given byte count, reporting that remaining count as
 * available; its bulk read returns -1 once the count is used up.
 */
package com.widget.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class BoundFileInputStream extends FileInputStream {

    int mRemainCount;
    File mFile;

    public BoundFileInputStream(File file, int size) throws FileNotFoundException {
        super(file);
        mFile = file;
        mRemainCount = size;
    }
    
    @Override
    public int available() throws IOException {
        return mRemainCount;
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount)
            throws IOException {
        
        // Requests larger than what remains are shortened, so with 10 left a request for 4096
        // reads at most 10.
        if (byteCount > mRemainCount) { 
           if (mRemainCount < 1) {
               return -1;
           }
            byteCount = mRemainCount;
        }
        int readCount = super.read(buffer, byteOffset, byteCount);
        mRemainCount -= readCount;
        return readCount;
    }
    
}
