/*
 * Robolectric tests for the create flow. CreateAct edits a Draft handed over through BeanCache, so
 * the draft has to be put there before the screen opens. The tests cover the filter, segment,
 * music and voice/subtitle panels, and the length check before publishing. They also cover the
 * movie-head settings screen and which title resources still have to be fetched. Each test checks
 * both the on-screen summary rows, read with row(), and the draft's editor scheme.
 */
package com.quatanix.create;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.widget.JSONProxy;
import com.widget.clientservice.BeanCache;
import com.widget.http.MediaHttpService;
import com.widget.util.FileIO;
import com.widget.video.opengl.filter.FilterType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CreateScreensTest {

    /**
     * Builds a clip whose film id mirrors its id, with begin, end and duration in milliseconds. It
     * creates an empty file, with parent dirs, at the cache path MediaHttpService gives for the
     * clip's URL, so code looking for the cached video finds one.
     */
    static Fodder fodder(long id, String text, int begin, int end, int duration) throws Exception {
        Fodder f = new Fodder();
        f.id = id;
        f.film_id = (int) id;
        f.film_title = "片" + id;
        f.text = text;
        f.video_url = "http://service.app.example:8080/down/servlet/clip/" + id + ".mp4";
        f.video_begin = begin;
        f.video_end = end;
        f.video_duration = duration;
        File v = MediaHttpService.getCacheFile(f.video_url);
        v.getParentFile().mkdirs();
        v.createNewFile();
        return f;
    }

    /**
     * BeanCache.put has to come first; the screen reads the draft from there when it opens.
     */
    static CreateAct open(Draft draft) {
        BeanCache.get().put(draft);
        return Screens.open(CreateAct.class, null);
    }

    /**
     * Reads the TextViews at odd child indices 1, 3, 5 and so on, each followed by '|'. A filter
     * row with one label gives "无|", and the segment row gives "2\n片段|00′07″\n时长|".
     */
    static String row(CreateAct act, int id) {
        LinearLayout l = act.findViewById(id);
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < l.getChildCount(); i += 2) sb.append(((TextView) l.getChildAt(i)).getText()).append('|');
        return sb.toString();
    }

    @Test
    public void filterIsChosenAndDraftSaved() throws Exception {
        // The clips play 1000–5000 ms and 500–3500 ms: 4 s + 3 s = 7 s, shown as 00′07″.
        Draft draft = Draft.createDraft(new Fodder[]{fodder(11, "我喜欢你", 1000, 5000, 6000), fodder(12, "夏天", 500, 3500, 5000)});
        CreateAct act = open(draft);
        assertFalse(act.isFinishing());
        assertEquals("无|", row(act, R.id.layout_filter));
        assertEquals("2\n片段|00′07″\n时长|", row(act, R.id.layout_segment));

        // The filter gallery is only laid out after drawing; its item 1 is the grayscale filter.
        act.findViewById(R.id.filter_on).performClick();
        Screens.draw(act);
        android.support.v7.widget.RecyclerView gallery = act.findViewById(R.id.recycle_view);
        gallery.getChildAt(1).performClick();
        assertEquals(FilterType.GRAYSCALE, draft.getEditorScheme().filterType);
        // Back closes the filter panel, and the summary row then names the chosen filter.
        act.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("黑白|", row(act, R.id.layout_filter));

        // The back button asks about saving; the positive button writes the draft as JSON to
        // gotDraftSavepath with saveLocal set.
        act.findViewById(R.id.back).performClick();
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(act.isFinishing());
        Draft saved = JSONProxy.parseObject(new String(FileIO.readFile(new File(draft.gotDraftSavepath()))), Draft.class);
        assertTrue(saved.saveLocal);
        assertEquals(2, saved.fodders.length);
        assertEquals(FilterType.GRAYSCALE, saved.getEditorScheme().filterType);
    }

    @Test
    public void segmentsAreReorderedAndCopied() throws Exception {
        // Clips of 4 s (1000–5000) and 3 s (0–3000).
        Draft draft = Draft.createDraft(new Fodder[]{fodder(21, "一", 1000, 5000, 6000), fodder(22, "二", 0, 3000, 4000)});
        CreateAct act = open(draft);
        act.findViewById(R.id.segment_on).performClick();
        Screens.draw(act);
        LinearLayout frags = act.findViewById(R.id.layout_frags);
        // Two fixed children plus three for two segments. After the copy there are 2 + 5, so each
        // added segment adds two children; index 1 is the first segment and index 3 the second.
        assertEquals(2 + 3, frags.getChildCount());
        assertEquals("一", ((TextView) ((LinearLayout) frags.getChildAt(1)).getChildAt(1)).getText().toString());
        draft.videoPath = "made.mp4"; // a final video rendered in the old order
        // Reordering clears any rendered video and swaps the clips; the clip settings move with
        // their clip, so clip 21's start of 1000 is now at index 1.
        act.findViewById(R.id.order_right).performClick();
        assertNull(draft.videoPath);
        assertEquals(22, draft.fodders[0].id);
        assertEquals(21, draft.fodders[1].id);
        assertEquals(1000, draft.getEditorScheme().fragAttrs[1].clipStart);

        ((LinearLayout) frags.getChildAt(3)).getChildAt(0).performLongClick();
        // The long click opens a menu dialog; idling lets it show before clickMenu looks for it.
        ShadowLooper.idleMainLooper();
        draft.videoPath = "made.mp4";
        Screens.clickMenu(0);
        // Item 0 copies the long-pressed segment (clip 21) onto the end and again clears the
        // rendered video.
        assertNull(draft.videoPath);
        assertEquals(3, draft.fodders.length);
        assertEquals(21, draft.fodders[2].id);
        assertEquals(2 + 5, frags.getChildCount());
        act.onBackPressed();
        ShadowLooper.idleMainLooper();
        // Three segments of 4 s + 3 s + 4 s = 11 s, shown as 00′11″.
        assertEquals("3\n片段|00′11″\n时长|", row(act, R.id.layout_segment));
    }

    @Test
    public void localMusicIsPickedAndMixed() throws Exception {
        Draft draft = Draft.createDraft(new Fodder[]{fodder(31, "三", 0, 4000, 4000)});
        CreateAct act = open(draft);
        assertEquals("无|", row(act, R.id.layout_music));
        act.findViewById(R.id.audio_on).performClick();
        Screens.draw(act);
        act.findViewById(R.id.bgaudio_set).performClick();
        // Without a chosen song, bgaudio_set leaves bgMusic null.
        assertNull(draft.getEditorScheme().bgMusic);

        android.support.v4.view.ViewPager pager = act.findViewById(R.id.view_pager);
        LinearLayout page = (LinearLayout) pager.getChildAt(0);
        // Child 1 of the first page is the local entry; it starts AudioChooserActivity for a
        // result, which returns media_path.
        page.getChildAt(1).performClick();
        Intent chooser = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(AudioChooserActivity.class.getName(), chooser.getComponent().getClassName());
        File song = new File(act.getFilesDir(), "song.mp3");
        song.createNewFile();
        // The invalidation flag is cleared first, so the check after the result shows that this
        // entry redrew.
        shadowOf(page.getChildAt(1)).clearWasInvalidated();
        shadowOf(act).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().putExtra("media_path", song.getPath()));
        assertTrue(shadowOf(page.getChildAt(1)).wasInvalidated()); // "本地" now shows song.mp3
        assertEquals(song.getPath(), draft.getEditorScheme().bgMusic.music);
        assertEquals(1, draft.getEditorScheme().bgMusic.viewSrc);

        // A duration is registered for the song before bgaudio_set is tapped again with music set.
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(song.getPath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "20000");
        act.findViewById(R.id.bgaudio_set).performClick();
        Screens.draw(act);
        android.widget.SeekBar scale = act.findViewById(R.id.seek_bar_music_scale);
        // Progress 70 gives scaleMain 0.3: (100 − 70) / 100.
        shadowOf(scale).getOnSeekBarChangeListener().onProgressChanged(scale, 70, true);
        assertEquals(0.3f, draft.getEditorScheme().bgMusic.scaleMain, 0.001f);
        act.onBackPressed();
        // Two backs close the mix panel and the audio panel before the music summary row is read.
        act.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("背景音乐|", row(act, R.id.layout_music));
    }

    @Test
    public void voiceAndEditedSubtitlesAreSet() throws Exception {
        Draft draft = Draft.createDraft(new Fodder[]{fodder(41, "原来的台词", 500, 4500, 5000), fodder(42, "第二句", 0, 3000, 3000)});
        CreateAct act = open(draft);
        act.findViewById(R.id.audio_on).performClick();
        Screens.draw(act);
        act.findViewById(R.id.audio_set).performClick();
        Screens.draw(act);
        // Fragment 1 is the panel that audio_set opens.
        View panel = act.fragments.get(1).getView();
        android.support.v4.view.ViewPager voices = panel.findViewById(R.id.view_pager);
        ((LinearLayout) voices.getChildAt(0)).getChildAt(2).performClick();
        // Child 2 of the first voice page sets voiceDriftStyle to 2 on the first tap.
        assertEquals(2, draft.getEditorScheme().voiceDriftStyle);
        // A second tap previews the style: native-lib's effect (its stand-in in stubs/jni) renders the bundled sample.
        java.io.File preview = new java.io.File("/sdcard/a.wav");
        // The output is deleted first, so its length afterwards comes from this preview alone.
        preview.delete();
        ((LinearLayout) voices.getChildAt(0)).getChildAt(2).performClick();
        // The preview's size must equal that of the hello.mp3 asset, copied out by
        // checkAssetCopyed.
        assertEquals(new java.io.File(com.widget.ViewHelper.checkAssetCopyed("hello.mp3")).length(), preview.length());
        preview.delete();
        ((LinearLayout) panel.findViewById(R.id.gallery_caption)).getChildAt(2).performClick();
        // Caption child 2 sets zimuShowType to 2 and starts ZimuModifyAct.
        assertEquals(2, draft.getEditorScheme().zimuShowType);
        Intent zimu = shadowOf(act).getNextStartedActivity();
        assertEquals(ZimuModifyAct.class.getName(), zimu.getComponent().getClassName());

        ZimuModifyAct edit = Robolectric.buildActivity(ZimuModifyAct.class, zimu).setup().get();
        Screens.draw(edit);
        android.support.v7.widget.RecyclerView rows = edit.findViewById(R.id.recycle_view);
        // The list's children are EditTexts, one per clip; the first holds the first clip's text.
        android.widget.EditText first = (android.widget.EditText) rows.getChildAt(0);
        assertEquals("原来的台词", first.getText().toString());
        first.requestFocus();
        first.setText("新的台词");
        edit.findViewById(R.id.action_bar_txtR).performClick();
        assertTrue(edit.isFinishing());
        // The edited text goes into the scheme's subtitle for clip 0, while the clip's own
        // attributes keep the original text.
        assertEquals("新的台词", draft.getEditorScheme().getZimu(0).txts[0]);
        assertEquals("原来的台词", draft.getEditorScheme().fragAttrs[0].zimu.txts[0]);
        assertEquals(2, rows.getChildCount());
    }

    @Test
    public void nextStepChecksLengthThenPublishes() throws Exception {
        // A 2 s clip with no text is refused with a toast, and nothing is started.
        Fodder plain = fodder(61, null, 0, 2000, 2000);
        CreateAct act = open(Draft.createDraft(new Fodder[]{plain}));
        act.findViewById(R.id.ok).performClick();
        assertEquals("视频时长太短了，再加工一下哦", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(act).getNextStartedActivity());

        // A 4 s clip passes the check.
        Draft direct = Draft.createDraft(new Fodder[]{fodder(62, null, 0, 4000, 4000)});
        act = open(direct);
        act.findViewById(R.id.ok).performClick();
        Intent publish = shadowOf(act).getNextStartedActivity();
        assertEquals("com.quatanix.creator.DraftDetailAct", publish.getComponent().getClassName());
        assertTrue(publish.getBooleanExtra("FromCreate", false));
        // With one clip, its video becomes the draft's video directly, and DraftDetailAct opens
        // with FromCreate.
        assertEquals(direct.getVideoFirst(), direct.videoPath);
    }

    @Test
    public void movieHeadSettingsAreSaved() throws Exception {
        MovHeadEditAct act = Screens.open(MovHeadEditAct.class, null);
        Screens.draw(act);
        android.support.v7.widget.RecyclerView rows = act.findViewById(R.id.recycle_view);
        // The settings screen shows four rows.
        assertEquals(4, rows.getChildCount());
        ((android.widget.EditText) ((LinearLayout) rows.getChildAt(0)).getChildAt(1)).setText(" 海边 ");
        ((android.widget.EditText) ((LinearLayout) rows.getChildAt(1)).getChildAt(1)).setText("阿明");
        ((LinearLayout) rows.getChildAt(2)).getChildAt(2).performClick();
        // Confirming trims " 海边 " to "海边". After the tap on row 2, isShowTime is true and
        // isShowLocation false.
        act.findViewById(R.id.action_bar_txtR).performClick();
        assertTrue(act.isFinishing());
        com.quatanix.model.MovieTitle title = com.quatanix.model.MovieTitle.getThis();
        assertEquals("海边", title.movName);
        assertEquals("阿明", title.director);
        assertTrue(title.isShowTime);
        assertFalse(title.isShowLocation);
        // The settings are saved as MovTitle.json in the app dir that getDir("", 0) returns.
        String json = new String(FileIO.readFile(new File(act.getDir("", 0), "MovTitle.json")));
        assertTrue(json, json.contains("\"movName\":\"海边\""));
    }

    @Test
    public void aTitleFetchesOnlyTheFilesNotSavedYet() throws Exception {
        String video = "http://service.app.example:8080/down/servlet/head/yinghua.mp4", font = "http://service.app.example:8080/down/servlet/head/yinghua.ttf";
        // Parsed from JSON in the same shape as the server's title list.
        com.quatanix.create.movie.MovieHead head = JSONProxy.parseArray("[{\"name\":\"樱花\",\"drawStyle\":3,\"baseVideo\":\"" + video + "\",\"fontFile\":\"" + font + "\"}]",
                com.quatanix.create.movie.MovieHead.class).get(0); // as the title list comes from the server
        // Only the video gets a file at its save path; the font's file is absent.
        File saved = new File(head.toSavepath(new String[]{video})[0]);
        saved.getParentFile().mkdirs();
        saved.createNewFile(); // fetched on an earlier pick
        // One missing file makes the head's resources invalid, and only the font URL is reported
        // as still to fetch.
        assertFalse(head.isValidFileRes());
        assertArrayEquals(new String[]{font}, head.queryNonExistRes());
    }
}
