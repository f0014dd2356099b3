/*
 * Robolectric tests that walk through the user-facing screens: the mine page logged out and in,
 * profile editing with an avatar crop and upload, another user's page with follow, unfollow and
 * relation lists, the black list, and a report. Most tests start the stub server with stand(),
 * sign in, and stop the server in a finally block. loggedOut runs around every test, so sign-ins
 * never carry over. The helpers title, text, rows and follow read screen state and turn the last
 * started intent into a set-up activity, which is how a test steps from one screen to the next.
 * Server-backed results appear later, so they are awaited with Screens.waitFor.
 */
package com.quatanix.user;

import static com.quatanix.user.AccountScreensTest.error;
import static com.quatanix.user.AccountScreensTest.next;
import static com.quatanix.user.AccountScreensTest.open;
import static com.quatanix.user.AccountScreensTest.signIn;
import static com.quatanix.user.AccountScreensTest.stand;
import static com.quatanix.user.AccountScreensTest.stop;
import static com.quatanix.user.AccountScreensTest.type;
import static com.quatanix.user.AccountScreensTest.waitToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quatanix.MainActivity;
import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.common.ImgCropSelectAct;
import com.quatanix.mine.BlackActivity;
import com.quatanix.mine.ClientFrag;
import com.quatanix.mine.JubaoActivity;
import com.quatanix.mine.MineActivity;
import com.quatanix.mine.MineFrag;
import com.quatanix.mine.RelationActivity;
import com.quatanix.model.Message;
import com.quatanix.model.UserInfo;
import com.quatanix.rmi.UserService;
import com.widget.LibApp;
import com.widget.LoaderAsyncTask;
import com.widget.Prefers;
import com.widget.Session;
import com.widget.User;
import com.widget.support.BaseActivity;
import com.widget.util.FileIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.app.StubServer;

/** The user's own page and edit, another user's page and relations, the black list and a report, against the app's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /**
     * Runs both before and after each test, so preferences and session are empty at the start and
     * nothing a test signs in reaches the next test.
     */
    @Before
    @After
    public void loggedOut() {
        Prefers.getPrefers().free();
        Session.get().logout();
    }

    /**
     * Builds a UserInfo with only id and nick name set, which is enough for relation screens that
     * take their title from the nick name.
     */
    static UserInfo info(long id, String nick) {
        UserInfo u = new UserInfo();
        u.id = id;
        u.nick_name = nick;
        return u;
    }

    /**
     * Reads the title view inside the base activity's action bar; getAtionBarView is the
     * activity's own method name.
     */
    public static String title(BaseActivity a) {
        return ((TextView) a.getAtionBarView().findViewById(R.id.title)).getText().toString();
    }

    /**
     * Returns null when the id is not in the layout, so a missing view fails the assertEquals
     * instead of throwing.
     */
    public static String text(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v == null ? null : v.getText().toString();
    }

    /** The texts of the views with this id in the rows of the screen's list, as drawn. */
    public static List<String> rows(Activity a, int id) {
        // Drawing first lays out the RecyclerView's children; only attached child rows are read,
        // and rows without a view of this id are skipped.
        Screens.draw(a);
        RecyclerView list = a.findViewById(R.id.recycle_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView v = list.getChildAt(i).findViewById(id);
            if (v != null)
                out.add(v.getText().toString());
        }
        return out;
    }

    /**
     * Takes the next intent Robolectric recorded, checks that it targets cls, and builds a fully
     * set-up activity from it; each call consumes one intent, so calls must follow the order in
     * which the screen started them.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    @Test
    public void minePageShowsLoginWhenLoggedOutAndMyWorksAndLikedWorksWhenLoggedIn() throws Exception {
        // Logged out, the mine page hosts ClientFrag; both the login button and the right action
        // icon start the login screen, and the icon's intent names the mine page in CallActivity.
        MineActivity out = open(MineActivity.class, null);
        assertTrue(out.getFragmentManager().findFragmentById(R.id.mine_home) instanceof ClientFrag);
        out.findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), next(out));
        out.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
        // next(out) already consumed the intent from the login button, so this intent is the
        // icon's.
        Intent login = shadowOf(out).getNextStartedActivity();
        assertEquals(MineActivity.class.getName(), login.getStringExtra("CallActivity"));

        StubServer server = stand();
        try {
            signIn("13800000001", "123456");
            MineActivity in = open(MineActivity.class, null);
            assertTrue(in.getFragmentManager().findFragmentById(R.id.mine_home) instanceof MineFrag);
            // Signed in, the page hosts MineFrag and lists the user's two works; the counts match
            // two works and one liked work, and the like tab swaps the list to the liked one.
            Screens.waitFor(() -> rows(in, R.id.des).equals(List.of("生日快乐小雨", "海边的告白")));
            assertEquals("阿明", text(in, R.id.user_name));
            assertEquals("发布（2）", text(in, R.id.p_txt));
            assertEquals("喜欢（1）", text(in, R.id.p_lke));
            in.findViewById(R.id.like_tab).performClick();
            Screens.waitFor(() -> rows(in, R.id.des).equals(List.of("快递到火星")));
            // When signed in, the same right icon leads to settings instead of login.
            in.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
            assertEquals(com.quatanix.setting.SettingsActivity.class.getName(), next(in));
        } finally {
            stop(server);
        }
    }

    @Test
    public void profileEditsAndTheAvatarAreSavedAndReadBack() throws Exception {
        StubServer server = stand();
        try {
            User me = signIn("13800000001", "123456");
            MineActivity mine = open(MineActivity.class, null);
            // Waits for the publish count so that the page holds the user's data before editing
            // starts.
            Screens.waitFor(() -> {
                Screens.draw(mine);
                return "发布（2）".equals(text(mine, R.id.p_txt));
            });
            mine.findViewById(R.id.edit_btn).performClick();
            UserInfoActivity a = follow(mine, UserInfoActivity.class);
            assertEquals("阿明", ((EditText) a.findViewById(R.id.nickname)).getText().toString());
            // Saving with nothing changed closes the editor straight away.
            a.getAtionBarView().findViewById(R.id.action_bar_txtR).performClick();
            assertTrue(a.isFinishing());

            mine.findViewById(R.id.edit_btn).performClick();
            UserInfoActivity b = follow(mine, UserInfoActivity.class);
            // A nick name made only of a space counts as empty and gets the required-field error
            // instead of being saved.
            type(b, R.id.nickname, " ");
            b.getAtionBarView().findViewById(R.id.action_bar_txtR).performClick();
            assertEquals(b.getString(R.string.error_field_required), error(b, R.id.nickname));

            // The avatar before the change, kept to prove later that the upload replaced it.
            String before = new UserService().getUser(me.id).avatar;
            b.findViewById(R.id.user_avatar).performClick();
            Screens.clickMenu(1); // the phone's album
            // The album choice starts the crop screen, which in turn starts a picker for a result;
            // the result given here is a 120×120 PNG written into the app's files directory.
            ImgCropSelectAct crop = Screens.open(ImgCropSelectAct.class, shadowOf(b).getNextStartedActivity());
            File picked = new File(crop.getFilesDir(), "me.png");
            try (FileOutputStream out = new FileOutputStream(picked)) {
                Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picked)));
            // After the result the crop screen finishes; waiting until no LoaderAsyncTask is
            // active keeps the avatar upload from overlapping the save below.
            assertTrue(crop.isFinishing());
            Screens.waitFor(() -> !LoaderAsyncTask.isActiveCurTask());

            type(b, R.id.nickname, "阿明明");
            type(b, R.id.desc, "爱拍海边");
            b.getAtionBarView().findViewById(R.id.action_bar_txtR).performClick();
            // The save is done once the editor finishes, and by then the mine page already shows
            // the new nick name.
            Screens.waitFor(b::isFinishing);
            assertEquals("阿明明", text(mine, R.id.user_name));

            UserInfo back = new UserService().getUser(me.id);
            assertEquals("阿明明", back.nick_name);
            assertEquals("爱拍海边", back.detail);
            assertNotEquals(before, back.avatar);
            // The server's avatar URL must serve exactly the bytes the cropper left as
            // imageCroper.jpg in LibApp.CACHE_DIR.
            try (InputStream in = new URL(back.avatar_url).openStream()) {
                assertArrayEquals(FileIO.readFile(new File(LibApp.CACHE_DIR + "/imageCroper.jpg")), in.readAllBytes());
            }
            // Opened without an intent, the edit screen finishes itself.
            assertTrue(open(UserInfoActivity.class, null).isFinishing());
        } finally {
            stop(server);
        }
    }

    /** Another user's page, as a row of a list opens it (TaActivity.goTa with their id and nick name). */
    static TaActivity ta(Activity host, String nick) {
        // Looks up the user by nick name on the server to get the id that goTa needs.
        UserInfo u = new UserService().getUser(nick);
        TaActivity.goTa(host, u.id, u.nick_name);
        TaActivity ta = follow(host, TaActivity.class);
        // Loaded means two things: the publish count equals the number of drawn rows, and one of
        // the two follow buttons is visible, so both the works and the follow state have arrived.
        Screens.waitFor(() -> {
            Screens.draw(ta);
            View add = ta.findViewById(R.id.add_follow_btn), del = ta.findViewById(R.id.del_follow_btn);
            return ("发布(" + rows(ta, R.id.des).size() + ")").equals(text(ta, R.id.ta_video))
                    && (add.getVisibility() == View.VISIBLE || del.getVisibility() == View.VISIBLE);
        });
        return ta;
    }

    @Test
    public void otherUsersPageListsTheirWorksFollowsAndUnfollowsAndShowsTheirFansAndFollows() throws Exception {
        StubServer server = stand();
        try {
            User me = signIn("13800000001", "123456");
            Activity host = open(MainActivity.class, null);
            // goTa with the signed-in user's own id opens the mine page instead of TaActivity.
            TaActivity.goTa(host, me.id, "阿明");
            assertEquals(MineActivity.class.getName(), next(host));
            TaActivity ta = ta(host, "老陈");
            assertEquals("老陈", title(ta));
            assertEquals(List.of("茶馆里的笑声"), rows(ta, R.id.des));
            // Before following, the other user has no fans and follows one user.
            assertEquals("0", text(ta, R.id.ta_fans));
            assertEquals("1", text(ta, R.id.ta_follow));
            View add = ta.findViewById(R.id.add_follow_btn), del = ta.findViewById(R.id.del_follow_btn);
            // After the success toast, following swaps the buttons so that the unfollow button
            // shows.
            add.performClick();
            waitToast("关注成功");
            assertEquals(View.VISIBLE, del.getVisibility());

            ((View) ta.findViewById(R.id.ta_fans).getParent()).performClick();
            // Clicking the container of the fan count opens a fans list titled with the nick name;
            // the signed-in user now appears in it.
            TaRelationActivity fans = follow(ta, TaRelationActivity.class);
            assertEquals("老陈的粉丝", title(fans));
            Screens.waitFor(() -> rows(fans, R.id.user_nick).equals(List.of("阿明")));
            ((View) ta.findViewById(R.id.ta_follow).getParent()).performClick();
            TaRelationActivity follows = follow(ta, TaRelationActivity.class);
            assertEquals("老陈的关注", title(follows));
            // The follows list also holds the signed-in user; this is the single followed user
            // counted above.
            Screens.waitFor(() -> rows(follows, R.id.user_nick).equals(List.of("阿明")));

            del.performClick();
            waitToast("取消关注成功");
            // Unfollowing brings back the follow button, and the server holds no follow record for
            // that user anymore.
            assertEquals(View.VISIBLE, add.getVisibility());
            assertNull(new UserService().getFollow(new UserService().getUser("老陈").id));

            ta.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
            // The right icon opens a dialog with a menu grid: position 0 adds to the black list,
            // and position 2 starts MainActivity with the Portal extra set.
            GridView menu = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
            assertEquals("加入黑名单", menu.getAdapter().getItem(0));
            menu.performItemClick(null, 2, 2);
            Intent home = shadowOf(ta).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
            assertTrue(home.getBooleanExtra("Portal", false));
            // Opened without an intent, TaActivity finishes itself.
            assertTrue(open(TaActivity.class, null).isFinishing());
        } finally {
            stop(server);
        }
    }

    @Test
    public void relationListsTakeTheirTitleFromTheCaller() {
        // Needs no server: the other user's lists append 的粉丝 or 的关注 to the nick name passed in,
        // while the user's own lists use fixed string resources.
        Activity host = open(MainActivity.class, null);
        TaRelationActivity.startFans(host, info(8, "八号"));
        assertEquals("八号的粉丝", title(follow(host, TaRelationActivity.class)));
        TaRelationActivity.startFollow(host, info(8, "八号"));
        assertEquals("八号的关注", title(follow(host, TaRelationActivity.class)));
        // Without a user in the intent, TaRelationActivity finishes.
        assertTrue(open(TaRelationActivity.class, null).isFinishing());
        RelationActivity.startFans(host);
        assertEquals(host.getString(R.string.fans_title), title(follow(host, RelationActivity.class)));
        RelationActivity.startFollow(host);
        assertEquals(host.getString(R.string.follow_title), title(follow(host, RelationActivity.class)));
    }

    @Test
    public void blackListAddsFromTheUsersPageListsAndRemoves() throws Exception {
        StubServer server = stand();
        try {
            signIn("13800000001", "123456");
            TaActivity ta = ta(open(MainActivity.class, null), "老陈");
            ta.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
            ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid)).performItemClick(null, 0, 0);
            waitToast("成功加入黑名单");

            BlackActivity a = open(BlackActivity.class, null);
            View panel = a.findViewById(R.id.bottom_pan);
            // The bottom panel starts hidden and cancel_btn shows it; add_black_btn with no row
            // chosen leaves the screen open.
            assertEquals(View.GONE, panel.getVisibility());
            a.findViewById(R.id.cancel_btn).performClick();
            assertEquals(View.VISIBLE, panel.getVisibility());
            a.findViewById(R.id.add_black_btn).performClick();
            assertFalse(a.isFinishing());
            Screens.waitFor(() -> rows(a, R.id.user_nick).equals(List.of("老陈")));
            RecyclerView list = a.findViewById(R.id.recycle_view);
            // A long click selects the row, so add_black_btn then removes the selected user.
            list.getChildAt(0).performLongClick();
            a.findViewById(R.id.add_black_btn).performClick();
            Screens.waitFor(() -> !LoaderAsyncTask.isActiveCurTask());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the row's removal animation
            assertEquals(List.of(), rows(a, R.id.user_nick));
            // A newly opened black list is also empty, which shows the removal reached the server
            // and not only the list.
            BlackActivity again = open(BlackActivity.class, null);
            Screens.waitFor(() -> !LoaderAsyncTask.isActiveCurTask());
            assertEquals(List.of(), rows(again, R.id.user_nick));
        } finally {
            stop(server);
        }
    }

    @Test
    public void reportNeedsAReasonAndIsSent() throws Exception {
        StubServer server = stand();
        try {
            signIn("13800000001", "123456");
            Activity host = open(MainActivity.class, null);
            JubaoActivity.start(host, new UserService().getUser("老陈")); // as the menu of their page starts it
            JubaoActivity a = follow(host, JubaoActivity.class);
            // Sending with no reason chosen only shows a toast.
            a.findViewById(R.id.jubao_btn).performClick();
            assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());
            ViewGroup first = a.findViewById(R.id.jubao_1), second = a.findViewById(R.id.jubao_2);
            // The second child of each reason row is its mark; choosing one reason clears the
            // other, and clicking the chosen reason again clears it, so at most one reason is
            // chosen at a time.
            first.performClick();
            assertEquals(View.VISIBLE, first.getChildAt(1).getVisibility());
            second.performClick();
            assertEquals(View.GONE, first.getChildAt(1).getVisibility());
            assertEquals(View.VISIBLE, second.getChildAt(1).getVisibility());
            second.performClick();
            assertEquals(View.GONE, second.getChildAt(1).getVisibility());
            // Chooses the second reason again before sending.
            second.performClick();
            a.findViewById(R.id.jubao_btn).performClick();
            waitToast("成功举报");
            assertTrue(a.isFinishing());
            // The server answers a report with a system message whose body names the reported
            // user.
            Message ack = new UserService().listSysMessage(0, true).get(0);
            assertEquals("举报已受理", ack.title);
            assertTrue(ack.body.contains("老陈"));
        } finally {
            stop(server);
        }
    }
}
