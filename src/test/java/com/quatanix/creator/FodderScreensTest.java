/*
 * Robolectric tests that drive the clip screens against a StubServer started on port 0 and
 * installed with useAsProxy. They cover three flows: clips in the car becoming a draft, a clip's
 * detail screen toggling favourite and car membership, and search reaching topic and film clip
 * lists through hot keys and filter menus. Each test opens activities through Screens.open, often
 * passing the intent the previous screen started. It waits on adapter counts or the loader task
 * before asserting on drawn rows, and stops the server in a finally block. The helpers shown and
 * text read a RecyBaseAdapter's data size and the text of a row's TextView.
 */
package com.quatanix.creator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.common.IntentFactory;
import com.quatanix.create.CreateAct;
import com.quatanix.model.Draft;
import com.quatanix.model.Fodder;
import com.quatanix.model.FodderCar;
import com.quatanix.rmi.UserService;
import com.quatanix.rmi.VideoService;
import com.widget.LoaderAsyncTask;
import com.widget.RecyBaseAdapter;
import com.widget.Session;
import com.widget.clientservice.AsyncExecutor;
import com.widget.clientservice.BeanCache;
import com.widget.util.FileIO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FodderScreensTest {

    /**
     * Counts data items only, so it can be smaller than the number of child views. In the detail
     * test shown is 1 while child 0 is the header and child 1 is the clip row. The cast fails if
     * the adapter is not a RecyBaseAdapter.
     */
    static int shown(RecyclerView list) {
        return ((RecyBaseAdapter<?, ?>) list.getAdapter()).getDataSize();
    }

    /**
     * Fails with a ClassCastException if the view with that id is not a TextView, and with a
     * NullPointerException if the row has no such view.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void carClipsAreFetchedIntoADraft() throws Exception {
        // Port 0 lets the system choose a free port, and useAsProxy is called before any
        // VideoService or UserService call in every test here.
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            // Clips 4 and 5 come from the server; the car's files for them appear asynchronously,
            // which is why the test polls for fod4 and fod5 under the car's root directory.
            Fodder a = new VideoService().loadFodder(4), b = new VideoService().loadFodder(5);
            FodderCar.get().addToCar(a);
            FodderCar.get().addToCar(b);
            File dir = FodderCar.getRootDir();
            Screens.waitFor(() -> new File(dir, "fod4").exists() && new File(dir, "fod5").exists());
            FodderCarAct act = Screens.open(FodderCarAct.class, null);
            RecyclerView list = act.findViewById(R.id.recycle_view);
            // At least three items: a time-label row at child 0 and the two clips, which both
            // start selected.
            Screens.waitFor(() -> list.getAdapter().getItemCount() >= 3);
            Screens.draw(act);
            assertEquals("最近添加", text(list.getChildAt(0), R.id.txt_when_add));
            assertTrue(list.getChildAt(1).isSelected() && list.getChildAt(2).isSelected());
            // The first clip row is later matched against the draft's second fodder, so the list
            // and the draft order the two clips oppositely.
            String first = text(list.getChildAt(1), R.id.des);

            // Starting creation is asynchronous, so the test polls until an activity has been
            // started before checking which one it is.
            act.findViewById(R.id.start_create).performClick();
            Screens.waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
            Screens.progressClosed();
            assertEquals(CreateAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
            assertTrue(act.isFinishing());
            // The draft is read back from BeanCache, where starting creation leaves it with both
            // clips.
            Draft draft = BeanCache.get().get(Draft.class);
            assertEquals(2, draft.fodders.length);
            assertEquals("<<海边的夏天>>: " + draft.fodders[1].text, first);
            // Each file at getVideoPath holds the server's body for that clip as UTF-8 text, which
            // shows both clips were downloaded.
            assertEquals("clip 4 我喜欢你，像海风一样", new String(FileIO.readFile(new File(a.getVideoPath())), StandardCharsets.UTF_8));
            assertEquals("clip 5 夏天还没结束呢", new String(FileIO.readFile(new File(b.getVideoPath())), StandardCharsets.UTF_8));
            // Turning the car's clips into a draft resets recentCount to zero.
            assertEquals(0, FodderCar.get().recentCount);
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running for the
            // next test.
            server.stop();
        }
    }

    @Test
    public void clipIsFavouritedAndPutIntoTheCar() throws Exception {
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            // Caching the signed-in user in Session makes the favourite calls act for that user;
            // the finally block logs out again.
            Session.get().cacheUser(new UserService().login("13800000001", "123456")); // 阿明, no favourites yet
            FodderDetailAct act = Screens.open(FodderDetailAct.class, IntentFactory.goFodderDetail(null, 8));
            RecyclerView list = act.findViewById(R.id.recycle_view);
            // One data item, while the list shows a header at child 0 and the clip's row at child
            // 1.
            Screens.waitFor(() -> shown(list) == 1);
            Screens.draw(act);
            assertEquals("<<老街茶馆>>片段", text(act.getAtionBarView(), R.id.title));
            View head = list.getChildAt(0);
            assertEquals("喝茶就是要笑着喝", text(head, R.id.title));
            assertEquals("老板，再来一壶", text(list.getChildAt(1), R.id.des));

            // Two passes through the loop. faving is read from the button's selected state before
            // each click, so the first pass favourites the clip and expects one favourite. The
            // second pass unfavourites it and expects zero, and each pass expects the toast at
            // that array position.
            for (String toast : new String[]{"收藏成功", "已经取消收藏"}) {
                boolean faving = !head.findViewById(R.id.fav).isSelected();
                head.findViewById(R.id.fav).performClick();
                Screens.waitFor(() -> head.findViewById(R.id.fav).isSelected() == faving);
                assertEquals(toast, ShadowToast.getTextOfLatestToast());
                // A new favourites screen is opened on each pass, so each count comes from a fresh
                // load and not from the list of the earlier pass.
                FodderFavAct fav = Screens.open(FodderFavAct.class, null);
                RecyclerView favs = fav.findViewById(R.id.recycle_view);
                Screens.waitFor(() -> !LoaderAsyncTask.isActiveCurTask());
                Screens.draw(fav);
                assertEquals(faving ? 1 : 0, shown(favs));
                if (faving)
                    assertEquals("喝茶就是要笑着喝", text(favs.getChildAt(0), R.id.des));
            }

            // Adding to the car takes effect synchronously: the count and the selected state
            // change right after the click with no wait, and a second click removes clip 8 again.
            int before = FodderCar.get().getCount();
            head.findViewById(R.id.add_to_car).performClick();
            assertEquals(1, FodderCar.get().countExist(8));
            assertEquals(before + 1, FodderCar.get().getCount());
            assertTrue(head.findViewById(R.id.add_to_car).isSelected());
            head.findViewById(R.id.add_to_car).performClick();
            assertEquals(0, FodderCar.get().countExist(8));
            assertFalse(head.findViewById(R.id.add_to_car).isSelected());
            // The right icon of the action bar leads to the car screen.
            act.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
            assertEquals(FodderCarAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        } finally {
            Session.get().logout();
            server.stop();
        }
    }

    @Test
    public void topicsAndFilmsFoundWithFiltersListTheirClips() throws Exception {
        stubs.app.StubServer server = stubs.app.StubServer.start(0).useAsProxy();
        try {
            SearchAct act = Screens.open(SearchAct.class, null);
            ViewGroup hot = act.findViewById(R.id.flow_hot_key);
            // The hot keys load asynchronously; the second one opens TopicFodderAct with the
            // intent SearchAct started.
            Screens.waitFor(() -> hot.getChildCount() == 3);
            hot.getChildAt(1).performClick();
            TopicFodderAct tact = Screens.open(TopicFodderAct.class, shadowOf(act).getNextStartedActivity());
            RecyclerView tclips = tact.findViewById(R.id.recycle_view);
            // Two clips plus a topic header at child 0, so children 1 and 2 hold the clips.
            Screens.waitFor(() -> shown(tclips) == 2);
            Screens.draw(tact);
            assertEquals("爱情", text(tclips.getChildAt(0), R.id.title));
            assertEquals("心动的台词都在这里", text(tclips.getChildAt(0), R.id.des));
            assertEquals("我喜欢你，像海风一样", text(tclips.getChildAt(1), R.id.des));
            assertEquals("夏天还没结束呢", text(tclips.getChildAt(2), R.id.des));

            ((ViewGroup) act.findViewById(R.id.tab_layout)).getChildAt(1).performClick();
            ((EditText) act.findViewById(R.id.edit_key)).setText("茶");
            // The second tab is chosen before searching, so the result fragment lists films rather
            // than clips.
            act.findViewById(R.id.btn_search).performClick();
            Screens.draw(act);
            RecyclerView films = act.resultFrag.getView().findViewById(R.id.recycle_view);
            CountDownLatch scopes = new CountDownLatch(1); // the filters' choices load before it, on the same executor
            // The latch opens only when the executor reaches this task, so the menus' earlier
            // loads have run by then. The ten-second timeout fails the test instead of letting it
            // hang.
            AsyncExecutor.get().submit(scopes::countDown);
            assertTrue(scopes.await(10, TimeUnit.SECONDS));
            // 喜剧, 美国, 香港, 2012 and how many films each leaves
            int[][] picks = {{R.id.video_type, 4, 1}, {R.id.video_area, 2, 0}, {R.id.video_area, 3, 1}, {R.id.video_year, 3, 1}};
            // Each triple is a filter view id, the menu position to click and the film count
            // expected afterwards. The picks build on one another: the second area pick leaves 0
            // films, and the third replaces it with one that leaves 1.
            for (int[] p : picks) {
                act.findViewById(p[0]).performClick();
                Screens.clickMenu(p[1]);
                Screens.waitFor(() -> !LoaderAsyncTask.isActiveCurTask());
                assertEquals(p[2], shown(films));
            }
            Screens.draw(act);
            // The year filter's label shows the value that was picked.
            assertEquals("2012", text(act.getWindow().getDecorView(), R.id.video_year));
            assertEquals("老街茶馆", text(films.getChildAt(0), R.id.title));
            assertEquals("香港  2012", text(films.getChildAt(0), R.id.des));
            films.getChildAt(0).findViewById(R.id.film_profile).performClick();

            FilmFodderAct fact = Screens.open(FilmFodderAct.class, shadowOf(act).getNextStartedActivity());
            RecyclerView clips = fact.findViewById(R.id.recycle_view);
            // Two clips, with the film's header at child 0.
            Screens.waitFor(() -> shown(clips) == 2);
            Screens.draw(fact);
            View head = clips.getChildAt(0);
            assertEquals("《老街茶馆》", text(head, R.id.title));
            assertEquals("2012  香港", text(head, R.id.year));
            assertEquals("喝茶就是要笑着喝", text(clips.getChildAt(1), R.id.des));
            // Opening the timeline shows a gallery of 19 ranges; picking the third narrows the
            // film's clips from two to one.
            head.findViewById(R.id.timeline_toggle).performClick();
            Screens.draw(fact);
            RecyclerView times = head.findViewById(R.id.recycle_view_gallery);
            assertEquals(19, times.getAdapter().getItemCount());
            assertEquals("5-10分钟", ((TextView) times.getChildAt(2)).getText().toString());
            times.getChildAt(2).performClick();
            Screens.waitFor(() -> !LoaderAsyncTask.isActiveCurTask());
            Screens.draw(fact);
            assertEquals(1, shown(clips));
            assertEquals("老板，再来一壶", text(clips.getChildAt(1), R.id.des));
            clips.getChildAt(1).performClick();

            // The detail screen of the clicked clip: child 0 is its header and child 1 shows the
            // film's other clip.
            FodderDetailAct dact = Screens.open(FodderDetailAct.class, shadowOf(fact).getNextStartedActivity());
            RecyclerView same = dact.findViewById(R.id.recycle_view);
            Screens.waitFor(() -> shown(same) == 1);
            Screens.draw(dact);
            assertEquals("老板，再来一壶", text(same.getChildAt(0), R.id.title));
            assertEquals("喝茶就是要笑着喝", text(same.getChildAt(1), R.id.des));
        } finally {
            server.stop();
        }
    }
}
