/*
 * Lists the filter kinds and maps a few of them to display strings. Every type not named in a
 * switch falls to its default case.
 */
package com.widget.video.opengl.filter;

public enum FilterType {
    NONE, BRIGHTNESS, SEPIA, GRAYSCALE, SHARPEN, INVERT, SOBEL_EDGE_DETECTION, EMBOSS,
    SATURATION, MONOCHROME, RGB, WHITE_BALANCE, VIGNETTE, CROSSHATCH, SKETCH,TOON,
    SMOOTH_TOON,HAZE,LAPLACIAN,SWIRL;

    /**
     * Only BRIGHTNESS, SEPIA and SHARPEN report adjustable, and this is decided by type alone,
     * without building a Filter.
     */
    public static boolean canAdjust(FilterType type) {
        switch (type) {
            case BRIGHTNESS:
            case SEPIA:
            case SHARPEN:
                return true;
            default:
                return false;
        }
    }
    public static String getAdjustName(FilterType type){
        switch (type) {
            case BRIGHTNESS:
                return "亮度";
            case SEPIA:
                return "褐度";
            case SHARPEN:
                return "锐度";
            default:
                return "NONE";
        }
    }
    /**
     * Five types have display names, and every other type, NONE included, returns the string NONE.
     */
    public static String getName(FilterType type){
        switch (type) {
            case BRIGHTNESS:
                return "增亮";
            case SEPIA:
                return "往事";
            case SHARPEN:
                return "锐度";
            case GRAYSCALE:
                return "黑白";
            case INVERT:
                return "底片";
            default:
                return "NONE";
        }
    }
}
