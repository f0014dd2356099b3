/*
 * Robolectric tests of the index tab, the topic screen and a work's detail screen, mostly against
 * StubServer. The index helper opens the index tab and waits for its first load, and pull sends a
 * drag to the pull-to-refresh frame. The shown helper lists row names, with topics prefixed by
 * '#', and publish creates a work through VideoService's create, upload and finish calls so
 * refreshing has new data. The tests check ranking, topic placement, the banner and topic links,
 * refresh and load-more, and comments, likes, shares and deletion on the user's own work.
 */
package com.quatanix.show;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quatanix.MainActivity;
import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.model.DataUp;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.quatanix.model.Recom;
import com.quatanix.model.Topic;
import com.quatanix.rmi.UserService;
import com.quatanix.rmi.VideoService;
import com.widget.RecyBaseAdapter;
import com.widget.Session;
import com.widget.clientservice.BeanCache;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.app.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShowScreensTest {

    /** The launcher's screen with its index tab tapped, once the tab's first load is in. */
    static RecyclerView index(MainActivity main) {
        // Idling the main looper after the tap lets the tab's pending work run before the attached
        // fragments are searched.
        main.findViewById(R.id.bar_main_index).performClick();
        ShadowLooper.idleMainLooper();
        for (android.app.Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof IndexFrag) {
                RecyclerView list = f.getView().findViewById(R.id.recycle_view);
                // More than one item means data has arrived beyond the banner row at position 0.
                Screens.waitFor(() -> list.getAdapter().getItemCount() > 1);
                Screens.draw(main);
                return list;
            }
        // Returns null when no IndexFrag is attached, so a caller then fails on first use of the
        // list.
        return null;
    }

    /** A finger drag on the list's pull-to-refresh frame: down at its top refreshes, up at its end loads more. */
    static void pull(Activity act, RecyclerView list, boolean down) {
        // Called only to bring the first or last row into place; the returned row is not used.
        Screens.row(act, list, down ? 0 : list.getAdapter().getItemCount() - 1);
        // The frame that takes the drag is the list's grandparent.
        View frame = (View) list.getParent().getParent();
        // Going down, y runs 100, 140, 600 and 600; going up, it runs 600, 560, 100 and 100. The
        // small first move starts the drag before the large one.
        int from = down ? 100 : 600, step = down ? 40 : -40, to = down ? 600 : 100;
        long t = SystemClock.uptimeMillis();
        int[][] moves = {{MotionEvent.ACTION_DOWN, from}, {MotionEvent.ACTION_MOVE, from + step}, {MotionEvent.ACTION_MOVE, to}, {MotionEvent.ACTION_UP, to}};
        for (int[] m : moves)
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t, m[0], 200, m[1], 0));
        ShadowLooper.idleMainLooper();
    }

    static List<String> shown(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (Recom r : ((IndexFrag.RecyAdapter) list.getAdapter()).getListItems())
            names.add(r.recommend_type == Recom.TYPE_OPUS ? r.title : "#" + r.name);
        return names;
    }

    /** Publishes a work as the signed-in user through the app's own calls: create, upload, finish. */
    static void publish(String title) {
        Fodder f = new Fodder();
        f.id = 4; // Seed's first clip
        f.video_url = "http://service.app.example:8080/down/servlet/clip/4.mp4";
        Draft d = Draft.createDraft(new Fodder[]{f});
        // The given text serves as both title and description.
        d.title = d.des = title;
        VideoService s = new VideoService();
        // The id returned by create is passed to the upload and to the finish call, and the finish
        // must report success.
        int id = s.create(d);
        DataUp up = s.queryUpload(id, 0, new ByteArrayInputStream(title.getBytes()));
        assertTrue(s.createFinish(id, up.path, up.path));
    }

    @Test
    public void indexRanksPagesAndRefreshesTheStandInsWorks() throws Exception {
        StubServer server = StubServer.start(0).useAsProxy();
        try {
            Session.get().cacheUser(new UserService().login("13800000001", "123456")); // 阿明 (Seed)
            MainActivity main = Screens.open(MainActivity.class, null);
            RecyclerView list = index(main);
            // ranked by likes (newer first on a tie), a topic every fourth row; a row fills most of a phone's
            // screen, so the start test's picture shows only the first
            assertEquals(Arrays.asList("海边的告白", "茶馆里的笑声", "快递到火星", "#喜剧", "生日快乐小雨", "#爱情", "#科幻"), shown(list));
            assertEquals("海边的告白", ((TextView) Screens.row(main, list, 1).findViewById(R.id.des)).getText().toString());
            assertEquals("阿明", ((TextView) Screens.row(main, list, 1).findViewById(R.id.nickname)).getText().toString());

            View banner = Screens.row(main, list, 0).findViewById(R.id.banner);
            // The banner's indicator shows position 1 of 2.
            assertEquals("1/2", Screens.find(banner, TextView.class).getText().toString());
            Screens.find(banner, android.widget.ImageView.class).performClick();
            assertEquals("http://www.app.example/topic/10", shadowOf(main).getNextStartedActivity().getStringExtra("Url"));

            // Row 4 is a topic; its screen lists three works after a header.
            Screens.row(main, list, 4).performClick();
            SpecialActivity special = Screens.open(SpecialActivity.class, shadowOf(main).getNextStartedActivity());
            RecyclerView works = special.findViewById(R.id.recycle_view);
            Screens.waitFor(() -> works.getAdapter().getItemCount() == 4);
            List<String> titles = new ArrayList<>();
            for (int i = 1; i < 4; i++)
                titles.add(((TextView) Screens.row(special, works, i).findViewById(R.id.title)).getText().toString());
            assertEquals(Arrays.asList("生日快乐小雨", "茶馆里的笑声", "快递到火星"), titles);

            // Ten new works give the refresh new data: the refreshed list holds 17 items, and
            // loading more appends one older work at row 17.
            for (int i = 1; i <= 10; i++)
                publish("新作" + i);
            pull(main, list, true);
            Screens.waitFor(() -> list.getAdapter().getItemCount() == 17);
            // The new works rank after the three liked ones, newest first, with topics still every
            // fourth row.
            assertEquals(Arrays.asList("海边的告白", "茶馆里的笑声", "快递到火星", "#喜剧", "新作10", "新作9", "新作8", "#爱情"), shown(list).subList(0, 8));
            pull(main, list, false);
            Screens.waitFor(() -> list.getAdapter().getItemCount() == 18);
            assertEquals("生日快乐小雨", ((TextView) Screens.row(main, list, 17).findViewById(R.id.des)).getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void specialShowsItsTopic() throws Exception {
        // The topic reaches the screen through BeanCache; the second open finishes at once, so the
        // first open consumed the cached topic.
        Topic topic = new Topic();
        topic.id = 11;
        topic.name = "爱情";
        topic.detail = "心动的台词都在这里";
        BeanCache.get().put(topic);
        SpecialActivity act = Screens.open(SpecialActivity.class, null);
        View head = ((RecyclerView) act.findViewById(R.id.recycle_view)).getChildAt(0);
        assertEquals("爱情", ((TextView) head.findViewById(R.id.topic_title)).getText().toString());
        assertEquals("心动的台词都在这里", ((TextView) head.findViewById(R.id.topic_desc)).getText().toString());
        assertFalse(act.isFinishing());
        assertTrue(Screens.open(SpecialActivity.class, null).isFinishing());
    }

    @Test
    public void myWorkIsCommentedLikedSharedAndDeleted() throws Exception {
        StubServer server = StubServer.start(0).useAsProxy();
        try {
            Session.get().cacheUser(new UserService().login("13800000001", "123456")); // 阿明 (Seed), whose work ranks first
            MainActivity main = Screens.open(MainActivity.class, null);
            RecyclerView index = index(main);
            Screens.row(main, index, 1).performClick();
            OpusDetailAct act = Screens.open(OpusDetailAct.class, shadowOf(main).getNextStartedActivity());
            assertEquals("海边的告白", ((TextView) act.getAtionBarView().findViewById(R.id.title)).getText().toString());
            RecyclerView list = act.findViewById(R.id.recycle_view);
            // Three items: the work's header and two comments.
            Screens.waitFor(() -> list.getAdapter().getItemCount() == 3);
            View head = Screens.row(act, list, 0);
            assertEquals("用海边的片段拼了一段告白", ((TextView) head.findViewById(R.id.des)).getText().toString());
            assertEquals("谢谢喜欢", ((TextView) Screens.row(act, list, 1).findViewById(R.id.des)).getText().toString());
            assertEquals("小雨", ((TextView) Screens.row(act, list, 2).findViewById(R.id.nickname)).getText().toString());

            EditText input = act.findViewById(R.id.comment_content);
            // Whitespace-only input counts as empty and is rejected with a toast.
            input.setText("   ");
            act.findViewById(R.id.comment_send).performClick();
            assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
            Screens.row(act, list, 2).findViewById(R.id.comment_reply).performClick();
            assertEquals("回复小雨:", input.getHint().toString());
            input.setText("谢谢你");
            act.findViewById(R.id.comment_send).performClick();
            Screens.waitFor(() -> list.getAdapter().getItemCount() == 4);
            assertEquals("评论已经成功发送！", ShadowToast.getTextOfLatestToast());
            Screens.row(act, list, 3).findViewById(R.id.comment_reply).performClick(); // 小雨's, moved down by the new one
            assertEquals("回复小雨:", input.getHint().toString());
            input.setText("再来一段");
            act.findViewById(R.id.comment_send).performClick();
            Screens.waitFor(() -> list.getAdapter().getItemCount() == 5);
            // Long-pressing row 1, the newest comment and the user's own, offers deletion as menu
            // item 0.
            Screens.row(act, list, 1).performLongClick();
            Screens.clickMenu(0); // 删除评论, offered on my own comment
            Screens.waitFor(() -> list.getAdapter().getItemCount() == 4);
            // The hint is cleared so the next assertion proves the reply click sets it again.
            input.setHint("");
            Screens.row(act, list, 3).findViewById(R.id.comment_reply).performClick(); // 小雨's, moved up by the delete
            assertEquals("回复小雨:", input.getHint().toString());

            head.findViewById(R.id.like).performClick();
            Screens.waitFor(() -> head.findViewById(R.id.like).isSelected());
            // The old item list is kept so the wait can see the reload replace it.
            List<?> before = ((RecyBaseAdapter<?, ?>) list.getAdapter()).getListItems();
            pull(act, list, true); // reloads what the stand-in holds
            Screens.waitFor(() -> ((RecyBaseAdapter<?, ?>) list.getAdapter()).getListItems() != before);
            assertEquals(4, list.getAdapter().getItemCount());
            // After the reload the header is followed by three comments, with the reply first and
            // its target's text shown.
            View reply = Screens.row(act, list, 1);
            assertEquals("谢谢你", ((TextView) reply.findViewById(R.id.des)).getText().toString());
            assertEquals("@小雨: 太好看了！", ((TextView) reply.findViewById(R.id.reply_target)).getText().toString());
            assertEquals("谢谢喜欢", ((TextView) Screens.row(act, list, 2).findViewById(R.id.des)).getText().toString());
            // The like survives the reload, and a second click removes it.
            View like = Screens.row(act, list, 0).findViewById(R.id.like);
            assertTrue(like.isSelected());
            like.performClick();
            Screens.waitFor(() -> !like.isSelected());

            // the share record is posted only when a share app reports success; their SDK stand-ins answer "not installed"
            Screens.row(act, list, 0).findViewById(R.id.share).performClick();
            // The share dialog offers four targets; items 0 and 2 each report a missing client by
            // toast.
            GridView grid = Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class);
            assertEquals(4, grid.getAdapter().getCount());
            grid.performItemClick(null, 0, 0);
            assertEquals("您还没有安装微信客户端，快去下载吧！", ShadowToast.getTextOfLatestToast());
            Screens.row(act, list, 0).findViewById(R.id.share).performClick();
            Screens.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), GridView.class).performItemClick(null, 2, 2);
            assertEquals("您还没有安装sina微博客户端！", ShadowToast.getTextOfLatestToast());

            act.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
            Screens.clickMenu(0); // 删除
            // Confirming the delete finishes the screen; tapping the index tab then refreshes it,
            // so the deleted work drops out while the others remain.
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            Screens.waitFor(act::isFinishing);
            main.findViewById(R.id.bar_main_index).performClick(); // the shown tab refreshes
            Screens.waitFor(() -> !shown(index).contains("海边的告白") && shown(index).contains("茶馆里的笑声"));
        } finally {
            server.stop();
        }
    }
}
