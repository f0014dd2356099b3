/*
 * Holds one parsed HTTP response head: the status code, the header lines as name/value pairs in
 * arrival order, the Content-Length value and, for status 206, the numbers of Content-Range.
 * parseHead adds to any headers already held and getHeader returns the first match, so clear is
 * needed before reusing the object for another response.
 */
package com.widget.http;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class HeaderGroup {
    
    /**
     * Each entry is a two-element array of name and value; duplicate names are all kept.
     */
    List<String[]> headers = new ArrayList<String[]>(16);
    /**
     * Null unless a parse saw status 206 with a Content-Range header.
     */
    int[] mRange;
    int   mContentLen;
    int   mStatus;

    public void addHeader(String key,String value){
        headers.add(new String[]{key, value});
    }
    
    /**
     * Case-insensitive match; with duplicate keys the first wins.
     */
    public String getHeader(String key){
        int size = headers.size();
        for(int i = 0; i < size; i++){
            if(key.equalsIgnoreCase(headers.get(i)[0])){
                return headers.get(i)[1];
            }
        }
        return null;
    }
    
    public int getStatus(){
        return mStatus;
    }
    
    public int[] getRange(){
        return mRange;
    }
    
    public int getContentLegth(){
        return mContentLen;
    }

    public void clear() {
        mRange = null;
        mContentLen = 0;
        mStatus = 0;
        headers.clear();
    }
    
    public void parseHead(byte[] buf, int start, int end){
        // Reads from start, taking end as the number of bytes to read.
        BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, start, end)));
        try {
            String text = reader.readLine();
            // The status is the three characters after "HTTP/1.1 ", so "HTTP/1.1 206 Partial
            // Content" gives 206.
            mStatus = Integer.parseInt(text.substring(9, 12));

            int pos;

            while (text!= null) {
                // Each line is split at its first colon, so later colons stay in the trimmed
                // value; lines without a colon are skipped.
                pos = text.indexOf(':');
                if (pos >= 0) {
                    addHeader(text.substring(0, pos), text.substring(pos+1).trim());
                }

                text = reader.readLine();
            }

            String length = getHeader("Content-Length");
            // A missing Content-Length gives 0; a non-numeric one throws NumberFormatException,
            // which is not caught here.
            mContentLen = (length != null) ? Integer.parseInt(length) : 0;

            if (mStatus == 206) {
                String content_range = getHeader("Content-Range");
                if (content_range != null) {
                    mRange = new int[3];
                    int end_index = content_range.indexOf('-');
                    // For "bytes 0-99/1000", mRange[0] is 0, mRange[1] is 99 and mRange[2] is 1000;
                    // mRange[2] stays 0 when nothing follows the slash.
                    mRange[0] = Integer.parseInt(content_range.substring(6, end_index));
                    int len_index = content_range.indexOf('/', end_index + 1);
                    if (len_index > -1) {
                        mRange[1] = Integer.parseInt(content_range.substring(end_index + 1, len_index));
                        if (content_range.length() > len_index + 1) {
                            mRange[2] = Integer.parseInt(content_range.substring(len_index + 1));
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
