/*
 * Robolectric test of the message centre. A signed-in user's unread like, comment and system
 * counts are read from StubServer through MessageTask. They appear as badges on the main, settings
 * and message screens, and they clear on all of those screens as each list is opened. Helpers come
 * from AccountScreensTest and UserScreensTest. The After hook resets MessageTask's cached stat
 * through reflection and logs out, so counts do not carry into another test.
 */
package com.quatanix.setting;

import static com.quatanix.user.AccountScreensTest.open;
import static com.quatanix.user.AccountScreensTest.signIn;
import static com.quatanix.user.AccountScreensTest.stand;
import static com.quatanix.user.AccountScreensTest.stop;
import static com.quatanix.user.UserScreensTest.follow;
import static com.quatanix.user.UserScreensTest.rows;
import static com.quatanix.user.UserScreensTest.title;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.quatanix.MainActivity;
import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.model.MessageStat;
import com.quatanix.user.MessageTask;
import com.widget.Prefers;
import com.widget.Session;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.app.StubServer;

/** The message centre: unread counts from the app's server stand-in, each list opened, its count cleared on every screen that shows it. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    /** Forgets the unread counts MessageTask keeps for the process. */
    private static void unread(MessageStat stat) throws Exception {
        // Reflection is needed because the field is private; setting null drops the counts held
        // for the process.
        Field f = MessageTask.class.getDeclaredField("stat");
        f.setAccessible(true);
        f.set(MessageTask.getInstance(), stat);
    }

    @After
    public void noStat() throws Exception {
        unread(null);
        Session.get().logout();
    }

    /**
     * A hidden badge reads as null, so null means no unread count is shown, whatever text the view
     * still holds.
     */
    private static String badge(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void messagesListTheLikesCommentsAndNoticesAndStayReadOnceRead() throws Exception {
        StubServer server = stand();
        try {
            Prefers.getPrefers().free();
            signIn("13800000001", "123456");
            MainActivity main = open(MainActivity.class, null);
            // The main badge shows the total: 2 likes + 1 comment + 3 notices = 6.
            Screens.waitFor(() -> "6".equals(badge(main, R.id.bar_indi_new)));
            SettingsActivity settings = open(SettingsActivity.class, null);
            settings.findViewById(R.id.m_msg_btn).performClick();
            MessageActivity a = follow(settings, MessageActivity.class);
            assertEquals("6", badge(settings, R.id.msg_bag));
            assertEquals("2", badge(a, R.id.msg_bag_l));
            assertEquals("1", badge(a, R.id.msg_bag_c));
            assertEquals("3", badge(a, R.id.msg_bag_s));

            a.findViewById(R.id.m_like_btn).performClick();
            LikeMessageActivity likes = follow(a, LikeMessageActivity.class);
            assertEquals(a.getString(R.string.like_title), title(likes));
            Screens.waitFor(() -> rows(likes, R.id.nickname).equals(List.of("老陈", "小雨")));
            // Opening the likes list hides its badge and lowers the settings total from 6 to 4.
            assertEquals(null, badge(a, R.id.msg_bag_l));
            assertEquals("4", badge(settings, R.id.msg_bag));
            a.findViewById(R.id.m_comment_btn).performClick();
            CommentMessageActivity comments = follow(a, CommentMessageActivity.class);
            assertEquals(a.getString(R.string.comment_title), title(comments));
            Screens.waitFor(() -> rows(comments, R.id.comment_content).equals(List.of("太好看了！")));
            a.findViewById(R.id.m_sys_btn).performClick();
            SysMessageActivity sys = follow(a, SysMessageActivity.class);
            assertEquals(a.getString(R.string.sys_title), title(sys));
            Screens.waitFor(() -> rows(sys, R.id.title).equals(List.of("作品发布成功", "作品发布成功", "欢迎加入")));
            // After the comment and system lists are opened, every badge on all three screens is
            // hidden.
            assertEquals(null, badge(a, R.id.msg_bag_c));
            assertEquals(null, badge(a, R.id.msg_bag_s));
            assertEquals(null, badge(settings, R.id.msg_bag));
            assertEquals(null, badge(main, R.id.bar_indi_new));

            // The old stat object is kept so the wait can tell when a freshly fetched one replaces
            // it; its total of 0 shows the server now counts everything as read.
            MessageStat seen = MessageTask.getInstance().getMessageStat();
            MainActivity again = open(MainActivity.class, null); // counts fetched again from the stand-in
            Screens.waitFor(() -> MessageTask.getInstance().getMessageStat() != seen);
            assertEquals(0, MessageTask.getInstance().getMessageStat().totalSum());
            assertEquals(null, badge(again, R.id.bar_indi_new));
        } finally {
            stop(server);
        }
    }
}
