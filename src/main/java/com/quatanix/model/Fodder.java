/*
 * Represents one film clip: its source video URL, a range video_begin–video_end inside a segment
 * of length video_duration, subtitle text and zs_begin/zs_end positions. It turns itself into
 * editor attributes and subtitle data for Draft, and maps video_url to a local cache path. A
 * static set shared by all instances records likes, keyed by clip id and current user.
 */
package com.quatanix.model;

import com.quatanix.R;
import com.widget.LibApp;
import com.widget.Session;
import com.widget.http.MediaHttpService;
import com.widget.image.Loadable;
import com.widget.video.SrtHelper;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;

import java.io.File;
import java.util.HashSet;

public class Fodder implements Loadable {
    /**
     * Shared by every instance for the whole process; emptied completely once it passes 100
     * entries.
     */
    static HashSet<Long> _setLiked = new HashSet<Long>();
    public long id;
    public int film_id;
    public String video_url;
    public int video_begin;
    public int video_end;
    public int video_duration;
    public int zs_begin;
    public int zs_end;
    public String film_title;
    public String img_url;
    public String text;
    public int favorited_count;

    public void checkFormat() {
        // Clamps end to the segment length only when that length lies past begin, e.g. begin 1000,
        // end 9000, duration 6000 gives end 6000.
        if (video_end > video_duration && video_duration > video_begin) {
            video_end = video_duration;
        }
    }

    public String checkSrtFile() {
        // The subtitle file is cached per clip id, so an existing file is reused as is; returns
        // null when the range is empty and no file exists.
        String srt = LibApp.CACHE_DIR + "/fod" + id + ".srt";
        File fsrt = new File(srt);
        if (!fsrt.exists()) {
            if (video_end <= video_begin)
                return null;

            SrtHelper.saveSrtFile(srt, new String[] { text }, new int[] { video_begin,
                    video_end });
        }

        return srt;
    }

    public EditorScheme.Zimu createZimu() {
        return new EditorScheme.Zimu(new String[] { text }, new int[] { video_begin, video_end });
    }

    public FAttr createFAttr() {
        return new FAttr(video_begin, video_end, createZimu());
    }

    public void adjustIntercross(Fodder before, FAttr beforeFa, FAttr fa) {
        // Runs only for a clip following one from the same film, and only when zs_end is non-zero.
        if (before == null || zs_end == 0 || before.film_id != film_id)
            return;

        int cur = zs_begin - video_begin;
        int beforeTailLen = before.zs_end + before.video_duration - before.video_end;
        // Example: video_begin 1000, zs_begin 11000 gives cur 10000; with before zs_begin 3000,
        // video_begin 1000, video_end 6000, video_duration 8000 and zs_end 12000, the tail length
        // is 14000 and cur ≤ 12000, so clipStart = 1000 − (11000 − 12000) + 1 = 2001.
        if (beforeTailLen >= cur && before.zs_begin - before.video_begin < cur) {
            if (cur <= before.zs_end) {
                fa.clipStart = video_begin - (zs_begin - before.zs_end) + 1;
            } else {
                // Example: with before.zs_end 9000 instead, the tail length is 11000 and cur 10000
                // > 9000, so clipStart becomes 0 and the earlier clip's clipEnd becomes 6000 +
                // (10000 − 9000) = 7000.
                fa.clipStart = 0;
                beforeFa.clipEnd = before.video_end + (zs_begin - video_begin - before.zs_end);
            }
        }
    }

    public String getTitle() {
        return "<<" + film_title + ">>片段";
    }

    public boolean isExistTaici() {
        return text != null && text.length() > 0;
    }

    // 点赞
    public boolean isFaved() {
        return _setLiked.contains(getFavKey());
    }

    public void addFav() {
        _setLiked.add(getFavKey());
        // Clearing the whole set drops all earlier like states at once.
        if (_setLiked.size() > 100) // bufferSize
            _setLiked.clear();
    }

    public void switchFav() {
        if (isFaved()) {
            _setLiked.remove(getFavKey());
        } else
            addFav();
    }

    private long getFavKey() {
        // Mixes in the current user id so like state is tracked per user.
        return id + Session.getUid() * 31L;
    }

    // Loadable
    public String getLogoKey() {
        return "fod" + id;
    }

    public String getImgUri() {
        return img_url;
    }

    public int getImgDefaultRes() {
        return R.drawable.profile_default;
    }

    /** 获取端上的路径 */
    public String getVideoPath() {
        // Local cache path derived from video_url; the file may not exist yet.
        return MediaHttpService.getCacheFile(video_url).getPath();
    }

    public boolean equals(Object o) {
        // Clips are equal when their ids match.
        return ((Fodder) o).id == id;
    }
}
