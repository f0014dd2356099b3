/*
 * Robolectric tests for the drafts list and the draft detail screen. They list saved drafts and
 * open one, save a finished work locally, and publish a template work with its tags and cover,
 * then find it among the user's works. They also check nested-tag deselection and a draft whose
 * clip video is gone. Drafts go to DraftDetailAct through BeanCache before it opens. Tests that
 * reach the server start a StubServer and stop it in finally, and they wait out progress dialogs
 * so none closes into the next test.
 */
package com.quatanix.creator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.MainActivity;
import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.common.Monitor;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.quatanix.model.VOpus;
import com.quatanix.rmi.UserService;
import com.quatanix.show.AdapterOpusBig;
import com.widget.JSONProxy;
import com.widget.Session;
import com.widget.clientservice.BeanCache;
import com.widget.http.HttpUrlClient;
import com.widget.http.MediaHttpService;
import com.widget.image.Gallery;
import com.widget.util.FileIO;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DraftScreensTest {

    /**
     * Builds a single-clip draft of 4000 ms with end equal to duration. videoOnDisk decides
     * whether the clip's cache file exists. The clip id is added to the draft id, so two drafts
     * built from the same base id still differ.
     */
    static Draft draft(long fodderId, String title, boolean videoOnDisk) throws Exception {
        Fodder f = new Fodder();
        f.id = fodderId;
        f.text = "台词" + fodderId;
        f.video_url = "http://service.app.example:8080/down/servlet/clip/" + fodderId + ".mp4";
        f.video_end = f.video_duration = 4000;
        File v = MediaHttpService.getCacheFile(f.video_url);
        if (videoOnDisk) {
            v.getParentFile().mkdirs();
            v.createNewFile();
        }
        Draft d = Draft.createDraft(new Fodder[]{f});
        d.id += fodderId;
        d.title = title;
        return d;
    }

    @Test
    public void savedDraftsAreListedAndOpened() throws Exception {
        Draft a = draft(71, "海边", true), b = draft(72, "茶馆", true);
        a.saveLocal = b.saveLocal = true;
        assertTrue(Draft.saveDraft(a));
        assertTrue(Draft.saveDraft(b));
        DraftsActivity act = Screens.open(DraftsActivity.class, null);
        RecyclerView list = act.findViewById(R.id.recycle_view);
        // The list loads in the background; draw again once both drafts are in the adapter.
        Screens.waitFor(() -> list.getAdapter().getItemCount() >= 2);
        Screens.draw(act);
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        assertTrue(shown.toString(), shown.contains("海边") && shown.contains("茶馆"));
        // The test does not rely on the order of the rows, so it clicks whichever visible row
        // shows 茶馆.
        int at = shown.indexOf("茶馆");
        list.getChildAt(at).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(DraftDetailAct.class.getName(), open.getComponent().getClassName());
        assertFalse(open.getBooleanExtra("FromCreate", false));
        // Clicking a row opens the detail screen without FromCreate and puts that same draft into
        // BeanCache.
        assertEquals(b, BeanCache.get().get(Draft.class));
    }

    @Test
    public void finishedWorkIsSavedLocallyOrRefusedWithoutWords() throws Exception {
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            Draft d = draft(73, null, true);
            d.videoPath = d.getVideoFirst();
            BeanCache.get().put(d);
            final Object[] event = new Object[2];
            // Records the event code and data the draft monitor sends.
            Monitor.DataChangeListener l = (type, ev, data) -> { event[0] = ev; event[1] = data; };
            Monitor.get().registListen(Monitor.TARGET_DRAFT, l);
            DraftDetailAct act = Screens.open(DraftDetailAct.class, new Intent().putExtra("FromCreate", true));
            // With FromCreate the two buttons read publish and save locally.
            assertEquals("发布", ((TextView) act.findViewById(R.id.edit)).getText().toString());
            assertEquals("保存至本地", ((TextView) act.findViewById(R.id.del)).getText().toString());

            act.findViewById(R.id.edit).performClick();
            // Publishing with an empty description sets an error on that field and keeps the
            // screen open.
            assertEquals("简单介绍下作品呗", ((EditText) act.findViewById(R.id.des)).getError().toString());
            assertFalse(act.isFinishing());

            ((EditText) act.findViewById(R.id.title)).setText(" 海边的告白 ");
            ((EditText) act.findViewById(R.id.des)).setText("用海边的片段拼了一段告白");
            act.findViewById(R.id.del).performClick();
            assertTrue(act.isFinishing());
            // Saving locally fires event 2 with the very draft object, and it writes the trimmed
            // title, the description, saveLocal and videoPath to the draft's JSON file.
            assertEquals(2, event[0]);
            assertSame(d, event[1]);
            Draft saved = JSONProxy.parseObject(new String(FileIO.readFile(new File(d.gotDraftSavepath()))), Draft.class);
            assertEquals("海边的告白", saved.title);
            assertEquals("用海边的片段拼了一段告白", saved.des);
            assertTrue(saved.saveLocal);
            assertEquals(d.videoPath, saved.videoPath);
        } finally {
            server.stop();
        }
    }

    @Test
    public void templateWorkIsPublishedWithItsTagsAndCover() throws Exception {
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            // A logged-in user is cached for publishing; logout in finally keeps it from reaching
            // other tests.
            Session.get().cacheUser(new UserService().login("13800000002", "123456")); // 小雨, phone bound
            com.quatanix.model.Template t = new com.quatanix.model.Template();
            t.id = 13;
            t.title = "生日快乐";
            // Two comma-separated tags, so two tag views are expected.
            t.tags = "祝福,生日";
            File video = new File(com.widget.LibApp.CACHE_DIR, "tpl.mp4");
            FileIO.writeFile("the made work", video.getPath());
            Bitmap frame = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888); // what the device's decoder gives
            // Every pixel is opaque, with its colour taken from x*y, so the frame is not one flat
            // colour.
            for (int x = 0; x < 320; x++) for (int y = 0; y < 180; y++) frame.setPixel(x, y, 0xff000000 | x * y * 2654435 & 0xffffff);
            ShadowMediaMetadataRetriever.addFrame(video.getPath(), -1, frame);
            Draft d = Draft.createDraft(new Fodder[]{new com.quatanix.model.FodderTplOpus(t, video.getPath())});
            d.videoPath = video.getPath();
            BeanCache.get().put(d);
            DraftDetailAct act = Screens.open(DraftDetailAct.class, new Intent().putExtra("FromCreate", true));
            Screens.waitFor(() -> ((android.view.ViewGroup) act.findViewById(R.id.flow_tag)).getChildCount() == 2);
            File cover = new File(Gallery.get().getSavePath(d));
            // Both the tag views and the cover file, written at Gallery's save path for the draft,
            // appear in the background.
            Screens.waitFor(cover::exists);
            android.view.ViewGroup tags = act.findViewById(R.id.flow_tag);
            assertEquals(View.VISIBLE, act.findViewById(R.id.layout_tag_select).getVisibility());
            assertEquals("#生日#", ((TextView) tags.getChildAt(1)).getText().toString());
            tags.getChildAt(1).performClick();
            tags.getChildAt(0).performClick();
            // Tag 1 (#生日#) is selected once, and tag 0 is selected then deselected, so publishing
            // stores "生日".
            tags.getChildAt(0).performClick();
            ((EditText) act.findViewById(R.id.title)).setText("给小雨的生日视频");
            act.findViewById(R.id.edit).performClick();
            assertEquals("生日", d.tags);
            // Publishing first shows the upload progress text, then the success AlertDlg once the
            // upload ends.
            assertEquals("正在上传作品...", Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class).getText().toString());
            Screens.waitFor(() -> Screens.dialogWith(g -> g instanceof com.widget.AlertDlg) != null);
            Screens.progressClosed();
            assertEquals("作品发布成功，快来向朋友分享:", Screens.find(Screens.dialogWith(g -> g instanceof com.widget.AlertDlg)
                    .getWindow().getDecorView(), TextView.class).getText().toString());

            MainActivity main = Screens.open(MainActivity.class, null);
            main.findViewById(R.id.bar_main_mine).performClick();
            Screens.draw(main);
            RecyclerView mine = null;
            for (android.app.Fragment f : main.getFragmentManager().getFragments())
                if (f instanceof com.quatanix.mine.MineFrag) mine = f.getView().findViewById(R.id.recycle_view);
            RecyclerView works = mine;
            Screens.waitFor(() -> works.getAdapter().getItemCount() > 1);
            Screens.draw(main);
            assertEquals("给小雨的生日视频", ((TextView) works.getChildAt(1).findViewById(R.id.des)).getText().toString());
            // Item 1 is the work just published.
            VOpus opus = ((AdapterOpusBig) works.getAdapter()).getItem(1);
            File got = new File(com.widget.LibApp.CACHE_DIR, "got");
            // The work's video and cover URLs serve back the uploaded bytes and a file the size of
            // the local cover.
            assertTrue(new HttpUrlClient().downloadUrl(opus.video_url, got.getPath(), false));
            assertEquals("the made work", new String(FileIO.readFile(got)));
            assertTrue(new HttpUrlClient().downloadUrl(opus.img_url, got.getPath(), false));
            assertEquals(cover.length(), got.length());
        } finally {
            Session.get().logout();
            server.stop();
        }
    }

    @Test
    public void tagInsideAnotherSelectedTagIsDeselectedWhole() throws Exception {
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            com.quatanix.model.Template t = new com.quatanix.model.Template();
            t.id = 14;
            t.title = "生日快乐";
            // The second tag is contained in the first.
            t.tags = "生日快乐,生日";
            File video = new File(com.widget.LibApp.CACHE_DIR, "tpl2.mp4");
            FileIO.writeFile("the made work", video.getPath());
            Draft d = Draft.createDraft(new Fodder[]{new com.quatanix.model.FodderTplOpus(t, video.getPath())});
            d.videoPath = video.getPath();
            BeanCache.get().put(d);
            DraftDetailAct act = Screens.open(DraftDetailAct.class, new Intent().putExtra("FromCreate", true));
            android.view.ViewGroup tags = act.findViewById(R.id.flow_tag);
            Screens.waitFor(() -> tags.getChildCount() == 2);
            tags.getChildAt(0).performClick();
            tags.getChildAt(1).performClick();
            tags.getChildAt(1).performClick();
            ((EditText) act.findViewById(R.id.title)).setText("生日视频");
            act.findViewById(R.id.edit).performClick();
            // Tag 0 is selected, and tag 1 is selected and then deselected. Deselecting "生日"
            // removes only that tag and leaves "生日快乐" whole.
            assertEquals("生日快乐", d.tags);
            // The upload dialog is waited out, so it does not close during a later test.
            Screens.progressClosed();
        } finally {
            server.stop();
        }
    }

    @Test
    public void draftWhoseVideoIsGoneIsFetchedAgain() throws Exception {
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            Draft d = draft(74, "缺视频", false);
            d.saveLocal = true;
            Draft.saveDraft(d);
            BeanCache.get().put(d);
            DraftDetailAct act = Screens.open(DraftDetailAct.class, null);
            // The screen tries to fetch the missing clip, fails, and finishes; wait for that and
            // for its progress dialog.
            Screens.waitFor(act::isFinishing);
            Screens.progressClosed();
            assertTrue(act.isFinishing());
            assertEquals("第 1个 资源文件下载失败..", ShadowToast.getTextOfLatestToast());
            // One failed fetch is counted on the draft, and the clip's video file is still absent
            // afterwards.
            assertEquals(1, d.countTryResLoadFail);
            assertFalse(new File(d.getFodderFirst().getVideoPath()).exists());
        } finally {
            server.stop();
        }
    }
}
