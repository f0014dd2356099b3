/*
 * Holds one edit session's inputs: source video paths, per-clip attributes, dubbing recordings,
 * background music, a filter and an optional affix video (movAffix). When movAffix is set, the
 * got* accessors return arrays with the affix's base video and an extra FAttr at position 0, so
 * indices into them are shifted by one, which getZimu undoes. removeItem and switchItem keep
 * fragAttrs, audioDubbings and dubbingVoice in step, and clear inDubbing once no recordings
 * remain. hasEdit reports whether any of these edits is active.
 */
package com.widget.video.editor;

import com.widget.Logger;
import com.widget.util.ArrayUtils;
import com.widget.video.opengl.filter.FilterType;

import java.io.File;
import java.util.List;

//完成一次完整的编辑需要的所有元素，一次编辑结束前scheme生效，结束后失效，下一次编辑重新读入scheme
public class EditorScheme {
    public static final int ZIMU_SHOW_TYPE_NO = 0;
    public static final int ZIMU_SHOW_TYPE_ORI = 1;
    public static final int ZIMU_SHOW_TYPE_NEW = 2;
    public static int SPEED_HIGHMOST = 4;
    public String[] videos;
    public String[] audioDubbings;
    public FAttr[] fragAttrs;

    public int filterParm;
    public FilterType filterType;

    public transient IMovAffix movAffix;
    /**
     * Attribute entry for the affix slot, created lazily by gotFragAttrs so that repeated calls
     * reuse the same object.
     */
    private transient FAttr fAttrAffix;
    //各视频各自的字幕效果也覆盖在FAttr中，每个item只附带一个字幕
    public int zimuShowType = ZIMU_SHOW_TYPE_ORI;

    public boolean inDubbing;
    public List<VoiceRecorded> dubbingVoice;
    public int voiceDriftStyle = -1;

    public BgMusic bgMusic;

    /**
     * An affix that reports itself invalid is dropped here, so later got* calls and hasEdit behave
     * as if none were set; otherwise videos is returned extended with the affix base path at
     * position 0.
     */
    public String[] gotVideos() {
        if (movAffix != null && !movAffix.isValid()) {
            Logger.d("find invalid movAffix,del it.");
            movAffix = null;
        }

        if (movAffix != null)
            return ArrayUtils.expand(videos, movAffix.getBaseVideoPath(), 0);
        return videos;
    }

    /**
     * Unlike gotVideos this does not check isValid, so gotVideos must run first if a stale affix
     * should be dropped.
     */
    public String[] gotAudioDubbings() {
        if (movAffix != null)
            return ArrayUtils.expand(audioDubbings, movAffix.getBaseVideoPath(), 0);
        return audioDubbings;
    }

    public FAttr[] gotFragAttrs() {
        if (movAffix != null) {
            if (fAttrAffix == null)
                fAttrAffix = new FAttr();
            return ArrayUtils.insert(fragAttrs, 0, fAttrAffix);
        }
        return fragAttrs;
    }


    /**
     * Maps an index in the affix-extended arrays back to fragAttrs: with an affix, index 0 has no
     * subtitle and index 3 reads fragAttrs[2]. ORI returns the original subtitle, and any other
     * type returns the edited copy or, if none exists, the original.
     */
    public Zimu getZimu(int index) {
        if (zimuShowType == ZIMU_SHOW_TYPE_NO)
            return null;

        Zimu zimu;
        if (movAffix != null) {
            if (index == 0)
                return null;
            index--;
        }

        if (zimuShowType == ZIMU_SHOW_TYPE_ORI)
            zimu = fragAttrs[index].zimu;
        else
            zimu = fragAttrs[index].readZimuEdit();
        return zimu;
    }

    public static int SPEED_NORMAL = 0;
    public static int SPEED_LOWMOST = -4;
    public static int SPEED_LOWER = -2;
    public static int SPEED_HIGHER = 2;

    /**
     * One dubbing recording tied to the source clip mediaIndex; removeDubbingVoice expects the
     * list to be ordered by ascending mediaIndex.
     */
    public static class VoiceRecorded {
        public int mediaIndex;//指片源
        public int begin;
        public int end;
        public long beginUnitUs;//dub的时间戳，在编码时直接组合到最终时间戳中
        public String audiopath;

        public VoiceRecorded() {
        }

        public VoiceRecorded(int media, int begin, long beginNextUs, String audiopath) {
            this.mediaIndex = media;
            this.begin = begin;
            this.beginUnitUs = beginNextUs;
            this.audiopath = audiopath;
        }

        @Override
        public String toString() {
            return begin + "_" + end;
        }
    }

    //除去主要的录音，其他总共只会有一首
    public static class BgMusic {
        public String music;
        public int begin;
        public int end;
        public float scaleMain = 0.5f;
        public int viewSrc;

        /**
         * Valid only when the path is non-null and the file exists at the moment of the call.
         */
        public boolean isValid() {
            return music != null && new File(music).exists();
        }
    }

    public static class Zimu {
        public String[] txts;
        public int[] zimuTimestamps;

        public Zimu() {
        }

        public Zimu(String[] txts, int[] zimuTimestamps) {
            this.txts = txts;
            this.zimuTimestamps = zimuTimestamps;
        }

        public boolean isValid() {
            // Timestamps hold a begin/end pair for each text, so 3 texts need exactly 6 entries.
            return txts != null && zimuTimestamps != null && txts.length * 2 == zimuTimestamps.length;
        }

        @Override
        public Object clone() {
            String[] _txts = new String[txts.length];
            System.arraycopy(txts, 0, _txts, 0, _txts.length);
            return new Zimu(_txts, zimuTimestamps);
        }
    }

    public void setBgMusic(BgMusic bgMusic) {
        this.bgMusic = bgMusic;
    }

    /**
     * Setting the same path again keeps the existing BgMusic with its range and mix settings; a
     * different path replaces it with a fresh default object.
     */
    public void setBgMusic(String music) {
        if (music == null)
            this.bgMusic = null;
        else {
            if (bgMusic == null || !music.equals(bgMusic.music)) {
                this.bgMusic = new BgMusic();
                bgMusic.music = music;
            }
        }
    }

    /**
     * Removes the clip from fragAttrs and audioDubbings, but not from videos, and drops recordings
     * of this clip and every later one.
     */
    public void removeItem(int index) {
        fragAttrs = ArrayUtils.remove(fragAttrs, index);
        if (audioDubbings != null)
            audioDubbings = ArrayUtils.remove(audioDubbings, index);
        removeDubbingVoice(index);
    }

    /**
     * Scans from the end, removing recordings whose mediaIndex is at least index and stopping at
     * the first lower one; for example, indices [0,1,2,2] with index 2 leave [0,1].
     */
    public void removeDubbingVoice(int index) {
        if (dubbingVoice != null) {
            for (int i = dubbingVoice.size() - 1; i >= 0; i--) {
                if (dubbingVoice.get(i).mediaIndex >= index)
                    dubbingVoice.remove(i);
                else
                    break;
            }
            if (dubbingVoice.size() == 0)
                inDubbing = false;
        }
    }

    /**
     * Swaps the two attribute entries, resets both dubbing paths to the video path at the same
     * positions, and discards recordings of either clip.
     */
    public void switchItem(int indexFrom, int indexTo) {
        ArrayUtils.switchItem(fragAttrs, indexFrom, indexTo);
        if (audioDubbings != null) {
            audioDubbings[indexFrom] = videos[indexFrom];
            audioDubbings[indexTo] = videos[indexTo];
        }
        //换位之后删除涉及这两个素材的录音记录
        if (dubbingVoice != null) {
            for (int i = dubbingVoice.size() - 1; i >= 0; i--) {
                VoiceRecorded vr = dubbingVoice.get(i);
                if (vr.mediaIndex == indexFrom || vr.mediaIndex == indexTo)
                    dubbingVoice.remove(i);
            }
            if (dubbingVoice.size() == 0)
                inDubbing = false;
        }
    }

    /**
     * A null filterType counts as no filter, as does NONE.
     */
    public boolean hasEdit() {
        return inDubbing || bgMusic != null || movAffix != null ||
                filterType != FilterType.NONE && filterType != null;
    }
}
