/*
 * Video-work model that adds a visibility mode, per-chapter sub-sections and a liked flag to
 * VOpus; new instances default to visible to all.
 */
package com.quatanix.model;

import java.util.List;

/**
 * 作品-视频=视频作品	视频作品   视频聚合  视频发布
 */
public class OpusV extends VOpus {

    // 可见性
    public static final int PERMISSION_ME = 0;   // 自己可见
    public static final int PERMISSION_ALL = 1;   // 全部可见

    // 视频章回时存在sub_sections
    public List<Fodder> sub_sections;

    public int permission_mode = PERMISSION_ALL;

    public boolean has_like;

    /**
     * Only PERMISSION_ALL counts as public, so PERMISSION_ME or any other stored value returns
     * false.
     */
    public boolean isPublicVisi() {
        return permission_mode == PERMISSION_ALL;
    }

}
