package com.bravatro.weibo.config;

// bit flags for new-item markers: more, camera, download, fund mall
public class Indicator {
    /**
     * Each flag is a distinct power of two so they can be OR-ed into one int; camera plus download
     * is 6.
     */
    public static final int NEW_MORE = 1;
    public static final int NEW_CAMERA = 2;
    public static final int NEW_DOWNLOAD_VIDEO = 4;
    public static final int NEW_FUND_MALL = 8;
}
