/*
 * Per-clip attributes: a trim range, an audio timeline offset and volume, plus an original
 * subtitle and an edited copy made on the first edit. useZimu and readZimuEdit choose between the
 * two subtitles and fall back to the original while no edit exists.
 */
package com.widget.video.editor;

//单个片源的附加属性：修剪范围和字幕
public class FAttr {
    public long muxAudioTimelineUs;
    public float volumeFactor;
    public int clipStart;
    public int clipEnd;
    public EditorScheme.Zimu zimu;
    public EditorScheme.Zimu zimuEdit;

    public FAttr() {
    }

    /**
     * The trim range is kept only when end > start; otherwise both values stay 0.
     */
    public FAttr(int start, int end, EditorScheme.Zimu zimu) {
        if (end > start) {
            this.clipStart = start;
            this.clipEnd = end;
        }
        this.zimu = zimu;
    }

    /**
     * NO or any unknown type returns null.
     */
    public EditorScheme.Zimu useZimu(int type) {
        EditorScheme.Zimu zimu = null;
        if (type == EditorScheme.ZIMU_SHOW_TYPE_ORI)
            zimu = this.zimu;
        else if (type == EditorScheme.ZIMU_SHOW_TYPE_NEW)
            zimu = readZimuEdit();

        return zimu;
    }

    public EditorScheme.Zimu readZimuEdit() {
        return zimuEdit != null ? zimuEdit : zimu;
    }

    public void editZimu(String txt, int index) {
        // The first edit clones the originals, so zimu must be non-null and index must be a valid
        // text index.
        if (zimuEdit == null)
            zimuEdit = (EditorScheme.Zimu) zimu.clone();
        zimuEdit.txts[index] = txt;
    }
}
