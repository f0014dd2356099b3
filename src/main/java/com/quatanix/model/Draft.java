/*
 * Models an editable video draft built from an ordered list of clips (fodders), a parallel array
 * of local clip paths (videoUris) and an optional EditorScheme whose videos and fragAttrs line up
 * with the clips by index. Swap, remove, copy and add keep those arrays aligned, then clear
 * videoPath so a previously rendered final video is treated as stale. Static helpers persist
 * drafts as JSON files under ROOT/json and manage per-draft project folders in the data directory.
 * The draft also supplies thumbnails, subtitle timing and playback parameters.
 */
package com.quatanix.model;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.quatanix.R;
import com.widget.JSONProxy;
import com.widget.LibApp;
import com.widget.Logger;
import com.widget.image.Getable;
import com.widget.image.Loadable;
import com.widget.util.ArrayUtils;
import com.widget.util.FileIO;
import com.widget.video.editor.EditorScheme;
import com.widget.video.editor.FAttr;
import com.widget.video.player.Player;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Draft implements Loadable, Getable {
    /**
     * Field names passed to JSONProxy.toJSONString by saveDraft; loadDrafts restores drafts from
     * the JSON that produces.
     */
    public static String[] FAST_JSON_FIELD = { "videoPath", "des", "title", "tags", "fodders", "videoUris",
            "id", "saveLocal", "editorScheme" };
    
    static final String ROOT = LibApp.DATA_DIR + "/draft";
    static final String PROJECT_PREFFIX = "project";
    /**
     * Set to the creation time in milliseconds by createDraft, and used in the JSON file name, the
     * project folder name and equals.
     */
    public long id;
    /**
     * Path of the final rendered video; null means it has not been made yet or was invalidated by
     * an edit.
     */
    public String videoPath;
    public String des;
    public String title;
    public String tags;
    public int releaseID;
    public boolean saveLocal;
    public Fodder[] fodders;
    /**
     * Index i holds the local path of fodders[i]; each editing method keeps the two arrays the
     * same length and order.
     */
    public String[] videoUris;
    public int countTryResLoadFail;
    /**
     * Stays null until getEditorScheme builds it or setEditorScheme assigns it; while null, the
     * editing methods only change fodders and videoUris.
     */
    private EditorScheme editorScheme;
    private String dirProject;

    public int gotCount() {
        return fodders.length;
    }

    /**
     * Durations come from each clip; dubbed audio is passed only while inDubbing is set, while
     * music and filter settings are copied whenever a scheme exists.
     */
    public Player.ParamMedia createPlayParam() {
        Player.ParamMedia param = new Player.ParamMedia();
        param.durations = gotDurationUnit();
        if (editorScheme != null) {
            if (editorScheme.inDubbing) {
                param.audioUris = editorScheme.audioDubbings;
            }
            param.bgMusic = editorScheme.bgMusic;
            param.filterType = editorScheme.filterType;
            param.filterParm = editorScheme.filterParm;
        }
        return param;
    }

    public String gotShowingTitle() {
        // Falls back to des when title is null or empty.
        return title == null || title.length() == 0 ? des : title;
    }

    public String getVideoFinal() {
        // Clears videoPath first if its file has been deleted, so the first clip's path is
        // returned instead.
        checkVideoMaked();
        return videoPath == null ? videoUris[0] : videoPath;
    }

    /**
     * True only for a single clip with no edits and no subtitle text, so that clip can be used as
     * the result without rendering.
     */
    public boolean isDirctUseFodder() {
        return fodders.length == 1
                && (editorScheme == null || !editorScheme.hasEdit())
                && !fodders[0].isExistTaici();
    }

    public boolean isFinalVideoMaked() {
        return videoPath != null && new File(videoPath).exists();
    }

    public Fodder getFodderFirst() {
        return fodders[0];
    }

    public String getVideoFirst() {
        return videoUris[0];
    }

    public String[] getVideoUris() {
        return videoUris;
    }

    public String[] getSrtfile() {
        String[] paths = new String[fodders.length];
        // An entry is null when that clip has an empty range and no cached subtitle file.
        for (int i = 0, len = paths.length; i < len; i++) {
            paths[i] = fodders[i].checkSrtFile();
        }
        return paths;
    }

    public String[] gotZimu() {
        String[] txts = new String[fodders.length];
        for (int i = 0, len = txts.length; i < len; i++) {
            txts[i] = fodders[i].text;
        }
        return txts;
    }

    /**
     * Produces begin,end pairs shifted by the total length of the earlier clips, e.g. durations
     * 5000 and 3000 with ranges 1000–4000 and 500–2500 give [1000,4000,5500,7500].
     */
    public int[] gotZimuTimescope() {
        int[] timeos = new int[fodders.length * 2];
        int passed = 0;
        for (int i = 0, len = fodders.length, j; i < len; i++) {
            Fodder f = fodders[i];
            j = i * 2;
            timeos[j] = passed + f.video_begin;
            timeos[j + 1] = passed + f.video_end;
            passed += f.video_duration;
        }
        return timeos;
    }

    /**
     * Builds the scheme on first use: each clip gets default attributes, and from the second clip
     * on adjustIntercross may trim the overlap with the clip before it.
     */
    public EditorScheme getEditorScheme() {
        if (editorScheme == null) {
            editorScheme = new EditorScheme();
            editorScheme.videos = videoUris;
            FAttr[] fas = new FAttr[fodders.length];
            for (int i = 0, flen = fodders.length; i < flen; i++) {
                Fodder f = fodders[i];
                fas[i] = f.createFAttr();
                if (i > 0)
                    f.adjustIntercross(fodders[i - 1], fas[i - 1], fas[i]);
            }
            editorScheme.fragAttrs = fas;
        }
        return editorScheme;
    }

    /**
     * Fills in subtitles for all clips when the first attribute has none, and drops background
     * music that reports itself invalid.
     */
    public void checkValid() {
        if (editorScheme != null) {
            if (editorScheme.fragAttrs[0].zimu == null) {
                FAttr[] fas = editorScheme.fragAttrs;
                for (int i = 0, flen = fodders.length; i < flen; i++) {
                    Fodder f = fodders[i];
                    fas[i].zimu = f.createZimu();
                }
            }
            if (editorScheme.bgMusic != null && !editorScheme.bgMusic.isValid()) {
                editorScheme.bgMusic = null;
            }
        }
    }

    public void setEditorScheme(EditorScheme scheme) {
        editorScheme = scheme;
    }

    /**
     * Swaps both parallel arrays and the scheme's item at the two indices, then invalidates the
     * rendered video.
     */
    public void switchFodderOrder(int fromIndex, int toIndex) {
        Fodder fodder = fodders[fromIndex];
        fodders[fromIndex] = fodders[toIndex];
        fodders[toIndex] = fodder;
        
        String uri = videoUris[fromIndex];
        videoUris[fromIndex] = videoUris[toIndex];
        videoUris[toIndex] = uri;
        
        if (editorScheme != null) {
            editorScheme.videos = videoUris;
            editorScheme.switchItem(fromIndex, toIndex);
        }
        onBaseChange();
    }

    private void onBaseChange() {
        videoPath = null;
    }

    public void removeItem(int pos) {
        // ArrayUtils returns the array to keep, so fields are reassigned; the scheme is pointed at
        // the new videoUris before its own item is removed.
        fodders = ArrayUtils.remove(fodders, pos);
        videoUris = ArrayUtils.remove(videoUris, pos);

        if (editorScheme != null) {
            editorScheme.videos = videoUris;
            editorScheme.removeItem(pos);
        }
        onBaseChange();
    }

    /**
     * Inserts the same Fodder instance right after pos, with fresh default attributes, so trims
     * made on the original are not copied.
     */
    public void copyItem(int pos) {
        int curt = pos + 1;
        Fodder f = fodders[pos];
        fodders = ArrayUtils.insert(fodders, curt, f);
        videoUris = ArrayUtils.insert(videoUris, curt, videoUris[pos]);
        if (editorScheme != null) {
            editorScheme.videos = videoUris;
            editorScheme.fragAttrs = ArrayUtils.insert(editorScheme.fragAttrs, curt,
                    f.createFAttr());
            if (editorScheme.audioDubbings != null) {
                // A dubbing slot is added at the new index with the clip's video path, then
                // removeDubbingVoice is applied to that slot.
                editorScheme.audioDubbings = ArrayUtils.insert(editorScheme.audioDubbings, curt,
                        videoUris[pos]);
                editorScheme.removeDubbingVoice(curt);
            }
        }
        onBaseChange();
    }

    /**
     * Appends the clips after clamping their ranges; new attributes are default ones, and
     * adjustIntercross is not run for them.
     */
    public void addItems(List<Fodder> adds) {
        int len = adds.size();
        Fodder[] fods = new Fodder[len];
        String[] aUris = new String[len];
        int i = 0;
        for (Fodder f : adds) {
            f.checkFormat();
            fods[i] = f;
            aUris[i++] = f.getVideoPath();
        }
        fodders = ArrayUtils.add(fodders, fods);
        videoUris = ArrayUtils.add(videoUris, aUris);

        if (editorScheme != null) {
            editorScheme.videos = videoUris;
            FAttr[] attrs = new FAttr[len];
            for (i = 0; i < len; i++) {
                attrs[i] = fods[i].createFAttr();
            }
            editorScheme.fragAttrs = ArrayUtils.add(editorScheme.fragAttrs, attrs);
            if (editorScheme.audioDubbings != null) {
                editorScheme.audioDubbings = ArrayUtils.add(editorScheme.audioDubbings, aUris);
            }
        }

        onBaseChange();
    }

    /**
     * Sum of all clip durations, ignoring any trims.
     */
    public int gotDuration() {
        int duration = 0;
        for (int i = 0, len = fodders.length; i < len; i++) {
            duration += fodders[i].video_duration;
        }
        return duration;
    }

    public int[] gotDurationUnit() {
        int[] durations = new int[fodders.length];
        for (int i = 0, len = durations.length; i < len; i++) {
            durations[i] = fodders[i].video_duration;
        }
        return durations;
    }

    /** 获取裁切的时长 */
    public int gotClipDuration() {
        // Without a scheme no trims exist, so the full duration is used.
        if (editorScheme == null)
            return gotDuration();

        int duration = 0;
        for (int i = 0, len = fodders.length; i < len; i++) {
            FAttr fa = editorScheme.fragAttrs[i];
            // A clipEnd of 0 means untrimmed to the clip's end, e.g. duration 6000, clipStart
            // 1000: clipEnd 0 gives 5000, clipEnd 4000 gives 3000.
            duration += (fa.clipEnd == 0 ? fodders[i].video_duration : fa.clipEnd) - fa.clipStart;
        }
        return duration;
    }

    public String[][] gotUnExistVideoRes() {
        // When the path derived from the first clip's video_url no longer matches the stored one,
        // every stored path is rebuilt and the scheme is dropped.
        if (videoUris != null && !videoUris[0].equals(fodders[0].getVideoPath())) {
            Logger.w("draft path changed ,reset...");
            // path changed ,reset
            for (int i = 0, len = videoUris.length; i < len; i++) {
                videoUris[i] = fodders[i].getVideoPath();
            }
            editorScheme = null;
        }

        StringBuilder builderLink = new StringBuilder(), builderPath = new StringBuilder();
        for (int i = 0, len = fodders.length; i < len; i++) {
            Fodder f = fodders[i];
            String path = f.getVideoPath();
            if (!new File(path).exists()) {
                builderPath.append(path).append('\n');
                builderLink.append(f.video_url).append('\n');
            }
        }
        // Returns {urls, paths} of clips whose local files are missing, in matching order, or null
        // when all exist; the trailing newline is cut first so split yields no empty entry.
        int ulen = builderPath.length();
        if (ulen > 0) {
            builderPath.setLength(ulen - 1);
            builderLink.setLength(builderLink.length() - 1);

            return new String[][] { builderLink.toString().split("\n"),
                    builderPath.toString().split("\n") };
        }
        return null;
    }

    public String gotProjectDir() {
        // The folder is created lazily as DATA_DIR/project<id> with mkdir, which needs DATA_DIR to
        // exist already.
        if (dirProject == null) {
            dirProject = LibApp.DATA_DIR + '/' + PROJECT_PREFFIX + id;
            File fdir = new File(dirProject);
            if (!fdir.exists())
                fdir.mkdir();
        }
        return dirProject;
    }

    public void delProject() {
        // Deletes only if gotProjectDir ran on this instance; dirProject is not in
        // FAST_JSON_FIELD, so a reloaded draft starts with it null.
        if (dirProject != null) {
            FileIO.deleteFile(dirProject);
        }
    }

    private void checkVideoMaked() {
        if (videoPath != null && !new File(videoPath).exists())
            videoPath = null;
    }

    // ---------------------- implement Loadable -----------------------//
    public String getLogoKey() {
        // Image cache key combining the first clip's key and the draft id.
        return "drft" + getFodderFirst().getLogoKey() + id;
    }

    /**
     * Returns the first clip's image only while no final video path is set; otherwise null.
     */
    public String getImgUri() {
        if (videoPath == null)
            return getFodderFirst().getImgUri();
        return null;
    }

    public int getImgDefaultRes() {
        return R.drawable.profile_default;
    }

    /** 获取图片 */
    public Bitmap getBitmap() {
        // Reads a frame with time -1, which lets the retriever choose a representative frame, from
        // the final video or else the first clip; errors yield null and the retriever is always
        // released.
        Bitmap b = null;
        final MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(videoPath == null ? fodders[0].getVideoPath() : videoPath);
            b = mmr.getFrameAtTime(-1);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            try {
                mmr.release();
            } catch (Exception ex) {
            }
        }
        return b;
    }

    /**
     * Title and detail each fall back to the other when empty.
     */
    public VOpus getCorrespondingOpus() {
        VOpus vu = new VOpus();
        vu.title = title == null || title.length() <= 0 ? des : title;
        vu.detail = des == null || des.length() <= 0 ? title : des;

        return vu;
    }

    public String gotDraftSavepath() {
        // Draft JSON lives at ROOT/json/<id>.json.
        return new StringBuilder(ROOT).append("/json/").append(id).append(".json")
                .toString();
    }

    @Override
    public boolean equals(Object o) {
        // Two drafts are equal when they are the same object or share an id.
        return o == this ? true : ((Draft) o).id == id;
    }

    /** 创建草稿 */
    public static Draft createDraft(Fodder[] fodders) {
        // The id comes from the current time, and each clip's range is clamped by checkFormat.
        Draft draft = new Draft();
        draft.id = System.currentTimeMillis();
        draft.fodders = fodders;
        String[] tmp = new String[fodders.length];
        for (int i = 0, m = tmp.length; i < m; i++) {
            tmp[i] = fodders[i].getVideoPath();
            fodders[i].checkFormat();
        }
        draft.videoUris = tmp;
        return draft;
    }

    /** 读取草稿列表 */
    public static List<Draft> loadDrafts(int max) {
        // Returns null when the JSON folder cannot be listed; unreadable or unparsable files are
        // skipped, and reading stops once max drafts are collected.
        File[] files = FileIO.listFiels(new File(ROOT, "json"), true, false);
        if (files == null)
            return null;
        List<Draft> list = new ArrayList<Draft>(max > files.length ? files.length : max);
        for (File f : files) {
            byte[] bts = FileIO.readFile(f);
            if (bts != null) {
                Draft d = JSONProxy.parseObject(new String(bts), Draft.class);
                if (d != null)
                    list.add(d);
                if (list.size() == max)
                    break;
            }
        }
        return list;
    }

    /** 保存草稿 */
    public static boolean saveDraft(Draft d) {
        // Returns false when serialization yields null, otherwise the result of writing the file.
        String jsond = JSONProxy.toJSONString(d, Draft.FAST_JSON_FIELD);
        if (jsond != null)
            return FileIO.writeFile(jsond, d.gotDraftSavepath());
        return false;
    }

    /** 删除草稿 */
    public static boolean delDraft(Draft draft) {
        // Returns true whatever the delete result, and leaves the project folder in place.
        new File(draft.gotDraftSavepath()).delete();
        return true;
    }

    /** 检查文件存在性 */
    public static boolean checkResExist(List<Fodder> fds) {
        // An empty list counts as all present.
        for (Fodder fi : fds) {
            if (!new File(fi.getVideoPath()).exists())
                return false;
        }
        return true;
    }

    /** 清理路径 */
    public static void cleanProject() {
        // Deletes every folder in DATA_DIR whose name starts with "project", belonging to any
        // draft.
        File[] fs = FileIO.listFiels(new File(LibApp.DATA_DIR), false, false);
        if (fs == null || fs.length == 0)
            return;
        for (File f : fs) {
            if (f.isDirectory() && f.getName().startsWith(PROJECT_PREFFIX)) {
                FileIO.deleteFile(f);
            }
        }
    }

}
