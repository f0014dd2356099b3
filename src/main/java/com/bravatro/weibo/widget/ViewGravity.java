/*
 * Maps the four single Gravity directions to constants. It parses them from names in any letter
 * case or from exact int values, falling back to a default the caller supplies. Each constant also
 * reports whether it is vertical or horizontal.
 */
package com.bravatro.weibo.widget;

import android.view.Gravity;

/**
 * 与android.view.Gravity取值对应的方向枚举
 */
public enum ViewGravity {

    /**
     * Combined flags such as LEFT|TOP match none of the four, so fromInt returns defVal for those.
     */
    LEFT(Gravity.LEFT), RIGHT(Gravity.RIGHT), TOP(Gravity.TOP), BOTTOM(Gravity.BOTTOM);

    private int value;

    ViewGravity(int v) {
        this.value = v;

    }

    /**
     * Any other text, including null, gives defVal: "Top" gives TOP, and "center" gives defVal.
     */
    public static ViewGravity fromString(String v, ViewGravity defVal) {
        if (("left").equalsIgnoreCase(v))
            return LEFT;
        if (("right").equalsIgnoreCase(v))
            return RIGHT;
        if (("top").equalsIgnoreCase(v))
            return TOP;
        if (("bottom").equalsIgnoreCase(v))
            return BOTTOM;
        return defVal;

    }

    public static ViewGravity fromInt(int v, ViewGravity defVal) {
        switch (v) {
            case Gravity.LEFT:
                return LEFT;
            case Gravity.RIGHT:
                return RIGHT;
            case Gravity.TOP:
                return TOP;
            case Gravity.BOTTOM:
                return BOTTOM;
            default:
                return defVal;
        }
    }

    public boolean isVertical() {
        return this == TOP || this == BOTTOM;
    }

    public boolean isHorizontal() {
        return this == LEFT || this == RIGHT;
    }

    /**
     * Switches on the stored Gravity value, so each constant prints as "gravity:" followed by its
     * lower-case name.
     */
    @Override
    public String toString() {
        switch (this.value) {
            case Gravity.LEFT:
                return "gravity:left";
            case Gravity.RIGHT:
                return "gravity:right";
            case Gravity.TOP:
                return "gravity:top";
            case Gravity.BOTTOM:
                return "gravity:bottom";
        }
        return "unkown";
    }
}
