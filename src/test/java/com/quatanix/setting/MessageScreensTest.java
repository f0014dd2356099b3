package com.quatanix.setting;

import static com.quatanix.user.AccountScreensTest.open;
import static com.quatanix.user.AccountScreensTest.user;
import static com.quatanix.user.UserScreensTest.follow;
import static com.quatanix.user.UserScreensTest.title;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.quatanix.MainActivity;
import com.quatanix.R;
import com.quatanix.model.MessageStat;
import com.quatanix.user.MessageTask;
import com.widget.Prefers;
import com.widget.Session;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message centre: unread counts shown, each list opened, its count cleared on every screen that shows it. */
@RunWith(RobolectricTestRunner.class)
public class MessageScreensTest {

    /** Stands in for the unread counts that MessageTask fetches from the server (UserService.unread, signed). */
    private static void unread(MessageStat stat) throws Exception {
        Field f = MessageTask.class.getDeclaredField("stat");
        f.setAccessible(true);
        f.set(MessageTask.getInstance(), stat);
    }

    @After
    public void noStat() throws Exception {
        unread(null);
        Session.get().logout();
    }

    private static String badge(Activity a, int id) {
        TextView v = a.findViewById(id);
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void messagesOpenTheirListsAndClearTheirBadges() throws Exception {
        Prefers.getPrefers().free();
        Session.get().cacheUser(user(5, "五号"));
        unread(new MessageStat(2, 5, 1));
        MainActivity main = open(MainActivity.class, null);
        SettingsActivity settings = open(SettingsActivity.class, null);
        MessageActivity a = open(MessageActivity.class, null);
        assertEquals("8", badge(main, R.id.bar_indi_new));
        assertEquals("8", badge(settings, R.id.msg_bag));
        assertEquals("5", badge(a, R.id.msg_bag_l));
        assertEquals("1", badge(a, R.id.msg_bag_c));
        assertEquals("2", badge(a, R.id.msg_bag_s));

        a.findViewById(R.id.m_like_btn).performClick();
        assertEquals(a.getString(R.string.like_title), title(follow(a, LikeMessageActivity.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, badge(a, R.id.msg_bag_l));
        assertEquals("3", badge(settings, R.id.msg_bag));
        a.findViewById(R.id.m_comment_btn).performClick();
        assertEquals(a.getString(R.string.comment_title), title(follow(a, CommentMessageActivity.class)));
        a.findViewById(R.id.m_sys_btn).performClick();
        assertEquals(a.getString(R.string.sys_title), title(follow(a, SysMessageActivity.class)));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, badge(a, R.id.msg_bag_c));
        assertEquals(null, badge(a, R.id.msg_bag_s));
        assertEquals(null, badge(settings, R.id.msg_bag));
        assertEquals(null, badge(main, R.id.bar_indi_new));
    }
}
