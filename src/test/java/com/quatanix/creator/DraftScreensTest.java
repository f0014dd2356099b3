package com.quatanix.creator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.common.Monitor;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.widget.JSONProxy;
import com.widget.clientservice.BeanCache;
import com.widget.http.MediaHttpService;
import com.widget.util.FileIO;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DraftScreensTest {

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
        Screens.waitFor(() -> list.getAdapter().getItemCount() >= 2);
        Screens.draw(act);
        java.util.List<String> shown = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        assertTrue(shown.toString(), shown.contains("海边") && shown.contains("茶馆"));
        int at = shown.indexOf("茶馆");
        list.getChildAt(at).performClick();
        Intent open = shadowOf(act).getNextStartedActivity();
        assertEquals(DraftDetailAct.class.getName(), open.getComponent().getClassName());
        assertFalse(open.getBooleanExtra("FromCreate", false));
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
            Monitor.DataChangeListener l = (type, ev, data) -> { event[0] = ev; event[1] = data; };
            Monitor.get().registListen(Monitor.TARGET_DRAFT, l);
            DraftDetailAct act = Screens.open(DraftDetailAct.class, new Intent().putExtra("FromCreate", true));
            assertEquals("发布", ((TextView) act.findViewById(R.id.edit)).getText().toString());
            assertEquals("保存至本地", ((TextView) act.findViewById(R.id.del)).getText().toString());

            act.findViewById(R.id.edit).performClick();
            assertEquals("简单介绍下作品呗", ((EditText) act.findViewById(R.id.des)).getError().toString());
            assertFalse(act.isFinishing());

            ((EditText) act.findViewById(R.id.title)).setText(" 海边的告白 ");
            ((EditText) act.findViewById(R.id.des)).setText("用海边的片段拼了一段告白");
            act.findViewById(R.id.del).performClick();
            assertTrue(act.isFinishing());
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
    public void templateWorkTagsAreChosenForPublishing() throws Exception {
        com.widget.Session.get().logout(); // a user who is not logged in goes straight to publishing
        com.quatanix.model.Template t = new com.quatanix.model.Template();
        t.id = 13;
        t.title = "生日快乐";
        t.tags = "祝福,生日";
        File video = new File(com.widget.LibApp.CACHE_DIR, "tpl.mp4");
        video.createNewFile();
        Draft d = Draft.createDraft(new Fodder[]{new com.quatanix.model.FodderTplOpus(t, video.getPath())});
        d.videoPath = video.getPath();
        BeanCache.get().put(d);
        DraftDetailAct act = Screens.open(DraftDetailAct.class, new Intent().putExtra("FromCreate", true));
        Screens.waitFor(() -> ((android.view.ViewGroup) act.findViewById(R.id.flow_tag)).getChildCount() == 2);
        android.view.ViewGroup tags = act.findViewById(R.id.flow_tag);
        assertEquals(View.VISIBLE, act.findViewById(R.id.layout_tag_select).getVisibility());
        assertEquals("#生日#", ((TextView) tags.getChildAt(1)).getText().toString());
        tags.getChildAt(1).performClick();
        tags.getChildAt(0).performClick();
        tags.getChildAt(0).performClick();
        ((EditText) act.findViewById(R.id.title)).setText("给小雨的生日视频");
        act.findViewById(R.id.edit).performClick();
        assertEquals("生日", d.tags);
        assertEquals("给小雨的生日视频", d.title);
        assertEquals("正在上传作品...", ((TextView) Screens.find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class)).getText().toString());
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
            Screens.waitFor(act::isFinishing);
            assertTrue(act.isFinishing());
            assertEquals("第 1个 资源文件下载失败..", ShadowToast.getTextOfLatestToast());
            assertEquals(1, d.countTryResLoadFail);
            assertFalse(new File(d.getFodderFirst().getVideoPath()).exists());
        } finally {
            server.stop();
        }
    }
}
