package com.widget.video;

/**
 * Static native pixel conversions between YUV and RGBA/ARGB arrays. native-lib loads when the
 * class is first used.
 */
public class MediaJni {

    /**
     * 该native方法提供转换服务：将YUV序列转换为RGBA序列
     *
     * @param src    源YUV序列
     * @param width  像素宽
     * @param height 像素高
     * @param dst    目标RGBA序列
     */
    public native static void YUVtoRBGA(byte[] src, int width, int height, int[] dst);

    /**
     * RGBA转YUV420p
     */
    public native static void RGBA2YUV420p(byte[] src, int width, int height, byte[] dst);

    public native static void ARGB2YUV420p(byte[] argb, int width, int height, byte[] yuv420sp);


    // 加载动态库 libnative-lib.so
    static {
        System.loadLibrary("native-lib");
    }
}
