/*
 * Applies a selected voice effect to an input through the native fix routine, creating the output
 * file's folder first.
 */
package com.widget.video;

import java.io.File;

public class MediaVoiceDrift {

    /**
     * 输出类型
     */
    public final static int OUTPUT_TYPE_PLAY = 0;
    public final static int OUTPUT_TYPE_SAVE_RT = 1;
    public final static int OUTPUT_TYPE_SAVE = 2;

    /**
     * 正常声音
     */
    public final static int TYPE_NORMAL = 0;
    /**
     * 萝莉颤音
     */
    public final static int TYPE_LOLITA = 1;
    /**
     * 大叔颤音
     */
    public final static int TYPE_UNCLE = 2;
    /**
     * 惊悚
     */
    public final static int TYPE_THRILLER = 3;
    /**
     * 搞笑奶牛
     */
    public final static int TYPE_FUNNY = 4;
    /**
     * 空灵
     */
    public final static int TYPE_ETHEREAL = 5;

    /**
     * Makes any missing parent directories, then passes type and output straight to fix.
     */
    public static void start(String input, int type, int output, String file){
        File parent = new File(file).getParentFile();
        if(!parent.exists())
            parent.mkdirs();

        MediaVoiceDrift.fix(input, type, output, file);
    }


    private native static void fix(String input, int type, int output, String outputFile);

    static {
        // Loads the library that provides fix.
        System.loadLibrary("native-lib");
    }
}
