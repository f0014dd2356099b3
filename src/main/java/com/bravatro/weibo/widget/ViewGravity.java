package com.bravatro.weibo.widget;

/**
 * 与android.view.Gravity取值对应的方向枚举
 */
public enum ViewGravity {

    /**
     * Values equal Gravity.LEFT, RIGHT, TOP and BOTTOM. Combined flags such as LEFT|TOP match none
     * of them, so fromInt returns defVal for those.
     */
    LEFT(3), RIGHT(5), TOP(48), BOTTOM(80);

    private int value;

    ViewGravity(int v) {
        this.value = v;

    }

    public static ViewGravity fromString(String v, ViewGravity defVal) {
        // Matching ignores case. A null v matches nothing and returns defVal.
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
            case 3:
                return LEFT;
            case 5:
                return RIGHT;
            case 48:
                return TOP;
            case 80:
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

    @Override
    public String toString() {
        switch (this.value) {
            case 3:
                return "gravity:left";
            case 5:
                return "gravity:right";
            case 48:
                return "gravity:top";
            case 80:
                return "gravity:bottom";
        }
        // Unreachable for the four constants.
        return "unkown";
    }
}
