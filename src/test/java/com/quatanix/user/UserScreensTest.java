package com.quatanix.user;

import static com.quatanix.user.AccountScreensTest.error;
import static com.quatanix.user.AccountScreensTest.next;
import static com.quatanix.user.AccountScreensTest.open;
import static com.quatanix.user.AccountScreensTest.type;
import static com.quatanix.user.AccountScreensTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.quatanix.MainActivity;
import com.quatanix.R;
import com.quatanix.mine.BlackActivity;
import com.quatanix.mine.ClientFrag;
import com.quatanix.mine.JubaoActivity;
import com.quatanix.mine.MineActivity;
import com.quatanix.mine.MineFrag;
import com.quatanix.mine.RelationActivity;
import com.quatanix.model.UserInfo;
import com.widget.Prefers;
import com.widget.Session;
import com.widget.support.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The user's own page and edit, another user's page and relations, the black list and a report. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    @Before
    @After
    public void loggedOut() {
        Prefers.getPrefers().free();
        Session.get().logout();
    }

    static UserInfo info(long id, String nick) {
        UserInfo u = new UserInfo();
        u.id = id;
        u.nick_name = nick;
        return u;
    }

    public static String title(BaseActivity a) {
        return ((TextView) a.getAtionBarView().findViewById(R.id.title)).getText().toString();
    }

    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    @Test
    public void minePageShowsLoginWhenLoggedOutAndTheUserWhenLoggedIn() {
        MineActivity out = open(MineActivity.class, null);
        assertTrue(out.getFragmentManager().findFragmentById(R.id.mine_home) instanceof ClientFrag);
        out.findViewById(R.id.login_btn).performClick();
        assertEquals(LoginActivity.class.getName(), next(out));
        out.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
        Intent login = shadowOf(out).getNextStartedActivity();
        assertEquals(MineActivity.class.getName(), login.getStringExtra("CallActivity"));

        Session.get().cacheUser(user(5, "五号"));
        MineActivity in = open(MineActivity.class, null);
        assertTrue(in.getFragmentManager().findFragmentById(R.id.mine_home) instanceof MineFrag);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("五号", ((TextView) in.findViewById(R.id.user_name)).getText().toString());
        in.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
        assertEquals(com.quatanix.setting.SettingsActivity.class.getName(), next(in));
    }

    @Test
    public void userInfoEditRefusesAnEmptyNicknameAndClosesWhenUnchanged() {
        Activity host = open(MainActivity.class, null);
        UserInfo me = info(5, "五号");
        me.detail = "简介";
        UserInfoActivity.startProf(host, me);
        UserInfoActivity a = follow(host, UserInfoActivity.class);
        assertEquals("五号", ((EditText) a.findViewById(R.id.nickname)).getText().toString());
        assertEquals("简介", ((EditText) a.findViewById(R.id.desc)).getText().toString());
        type(a, R.id.nickname, " ");
        a.getAtionBarView().findViewById(R.id.action_bar_txtR).performClick();
        assertEquals(a.getString(R.string.error_field_required), error(a, R.id.nickname));
        type(a, R.id.nickname, "五号");
        a.getAtionBarView().findViewById(R.id.action_bar_txtR).performClick();
        assertTrue(a.isFinishing());
        assertTrue(open(UserInfoActivity.class, null).isFinishing());
    }

    @Test
    public void otherUsersPageOpensFromGoTaAndItsMenuGoesHome() {
        Session.get().cacheUser(user(5, "五号"));
        Activity host = open(MainActivity.class, null);
        TaActivity.goTa(host, 5, "五号");
        assertEquals(MineActivity.class.getName(), next(host));
        TaActivity.goTa(host, 8, "八号");
        TaActivity ta = follow(host, TaActivity.class);
        assertEquals("八号", title(ta));
        ta.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
        GridView menu = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.grid);
        assertEquals("加入黑名单", menu.getAdapter().getItem(0));
        menu.performItemClick(null, 2, 2);
        Intent home = shadowOf(ta).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("Portal", false));
        assertTrue(open(TaActivity.class, null).isFinishing());
    }

    @Test
    public void relationListsTakeTheirTitleFromTheCaller() {
        Activity host = open(MainActivity.class, null);
        TaRelationActivity.startFans(host, info(8, "八号"));
        assertEquals("八号的粉丝", title(follow(host, TaRelationActivity.class)));
        TaRelationActivity.startFollow(host, info(8, "八号"));
        assertEquals("八号的关注", title(follow(host, TaRelationActivity.class)));
        assertTrue(open(TaRelationActivity.class, null).isFinishing());
        RelationActivity.startFans(host);
        assertEquals(host.getString(R.string.fans_title), title(follow(host, RelationActivity.class)));
        RelationActivity.startFollow(host);
        assertEquals(host.getString(R.string.follow_title), title(follow(host, RelationActivity.class)));
    }

    @Test
    public void blackListPanelSlidesInAndOut() {
        BlackActivity a = open(BlackActivity.class, null);
        View panel = a.findViewById(R.id.bottom_pan);
        assertEquals(View.GONE, panel.getVisibility());
        a.findViewById(R.id.cancel_btn).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        a.findViewById(R.id.add_black_btn).performClick();
        assertFalse(a.isFinishing());
    }

    @Test
    public void reportNeedsAReason() {
        Activity host = open(MainActivity.class, null);
        JubaoActivity.start(host, info(8, "八号"));
        JubaoActivity a = follow(host, JubaoActivity.class);
        a.findViewById(R.id.jubao_btn).performClick();
        assertEquals("请选择举报原因", ShadowToast.getTextOfLatestToast());
        ViewGroup first = a.findViewById(R.id.jubao_1), second = a.findViewById(R.id.jubao_2);
        first.performClick();
        assertEquals(View.VISIBLE, first.getChildAt(1).getVisibility());
        second.performClick();
        assertEquals(View.GONE, first.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, second.getChildAt(1).getVisibility());
        second.performClick();
        assertEquals(View.GONE, second.getChildAt(1).getVisibility());
    }
}
