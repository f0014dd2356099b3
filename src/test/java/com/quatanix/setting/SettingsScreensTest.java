/*
 * Robolectric tests of the settings screens without a server. They check that switches persist
 * through Prefers and the movie header persists to a JSON file, and that the change-password
 * button routes by whether a phone is bound. They also check that clearing the cache deletes old
 * files, that the privilege screen shows one check at a time, and that the about screen opens its
 * subscreens. The Before/After hook frees preferences and logs out around every test, and the
 * header test restores MovieTitle's shared fields itself.
 */
package com.quatanix.setting;

import static com.quatanix.user.AccountScreensTest.next;
import static com.quatanix.user.AccountScreensTest.open;
import static com.quatanix.user.AccountScreensTest.type;
import static com.quatanix.user.AccountScreensTest.user;
import static com.quatanix.user.UserScreensTest.follow;
import static com.quatanix.user.UserScreensTest.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quatanix.R;
import com.quatanix.mine.BlackActivity;
import com.quatanix.model.MovieTitle;
import com.quatanix.view.SwitchView;
import com.widget.JSONProxy;
import com.widget.LibApp;
import com.widget.Prefers;
import com.widget.Session;
import com.widget.util.FileIO;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Settings kept across screens and restarts; privilege, about, corp and fun screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Before
    @After
    public void loggedOut() {
        // Runs both before and after each test, so no test inherits or leaves behind preferences
        // or a signed-in user.
        Prefers.getPrefers().free();
        Session.get().logout();
    }

    @Test
    public void switchesAreStoredAndReadBack() {
        SettingsActivity a = open(SettingsActivity.class, null);
        SwitchView auto = a.findViewById(R.id.m_auto_play), save = a.findViewById(R.id.m_save);
        boolean autoWas = auto.isOpened(), saveWas = save.isOpened();
        auto.performClick();
        save.performClick();
        // Freeing before reading makes the check go to what was stored. The default of 1 reads an
        // unset key as on: if auto was on, one click turns it off and 0 is expected.
        Prefers.getPrefers().free();
        assertEquals(autoWas ? 0 : 1, Prefers.getPrefers().getValue(Prefers.IND_AUTO_PLAY_INWIFI, 1));
        assertEquals(saveWas ? 0 : 1, Prefers.getPrefers().getValue(Prefers.IND_AUTO_CACHE_INPLAY, 1));
        SettingsActivity b = open(SettingsActivity.class, null);
        assertEquals(!autoWas, ((SwitchView) b.findViewById(R.id.m_auto_play)).isOpened());
        assertEquals(!saveWas, ((SwitchView) b.findViewById(R.id.m_save)).isOpened());
    }

    @Test
    public void movieHeaderIsSavedWhenTheScreenCloses() {
        SettingsActivity s = open(SettingsActivity.class, null);
        s.findViewById(R.id.m_head_btn).performClick();
        // Built through a controller so the test can drive pause, stop and destroy itself; the
        // header is written to disk during that teardown.
        ActivityController<VideoHeaderActivity> c = Robolectric.buildActivity(VideoHeaderActivity.class,
                shadowOf(s).getNextStartedActivity()).setup();
        VideoHeaderActivity a = c.get();
        SwitchView time = a.findViewById(R.id.time_switch);
        boolean timeWas = time.isOpened();
        type(a, R.id.actor_edit, " 张导 ");
        time.performClick();
        c.pause().stop().destroy();
        // MovTitle.json in the app's directory holds the saved header, with the director stored
        // trimmed.
        File json = new File(LibApp.get().getDir("", 0), "MovTitle.json");
        MovieTitle saved = JSONProxy.parseObject(new String(FileIO.readFile(json)), MovieTitle.class);
        assertEquals("张导", saved.director);
        assertEquals(!timeWas, saved.isShowTime);
        VideoHeaderActivity b = open(VideoHeaderActivity.class, null);
        assertEquals("张导", ((EditText) b.findViewById(R.id.actor_edit)).getText().toString());
        assertEquals(!timeWas, ((SwitchView) b.findViewById(R.id.time_switch)).isOpened());
        // MovieTitle.getThis is shared state, so the switch value is put back and the director
        // cleared for later tests.
        MovieTitle.getThis().isShowTime = timeWas;
        MovieTitle.getThis().director = null;
    }

    @Test
    public void changePasswordAsksForAPhoneFirstWhenNoneIsBound() {
        // With no phone bound, the first tap leads to phone binding with a toast; after
        // cacheMobileStatus(true), the same tap leads to the password reset screen.
        Session.get().cacheUser(user(5, "五号"));
        SettingsActivity a = open(SettingsActivity.class, null);
        a.findViewById(R.id.m_mpwd_btn).performClick();
        assertEquals(PhoneBindActivity.class.getName(), next(a));
        assertEquals("手机绑定后可修改密码", ShadowToast.getTextOfLatestToast());
        Session.get().cacheMobileStatus(true);
        a.findViewById(R.id.m_mpwd_btn).performClick();
        assertEquals(ResetPasswordActivity.class.getName(), next(a));
        a.findViewById(R.id.m_bind_btn).performClick();
        assertEquals(AccountBindActivity.class.getName(), next(a));
        a.findViewById(R.id.m_prv_btn).performClick();
        assertEquals(BlackActivity.class.getName(), next(a));
    }

    @Test
    public void clearCacheRemovesExpiredFiles() throws Exception {
        File old = new File(LibApp.CACHE_DIR, "old.img");
        FileIO.writeFile("0123456789", old.getPath());
        // The file is backdated one minute so that clearing the cache counts it as expired.
        old.setLastModified(System.currentTimeMillis() - 60000);
        SettingsActivity a = open(SettingsActivity.class, null);
        a.findViewById(R.id.m_cls_btn).performClick();
        // Clearing finishes off the main thread, so the test polls up to 200 times, 10 ms apart
        // (about two seconds), idling the main looper each time so the toast can post.
        for (int i = 0; i < 200 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("已成功清除缓存！", ShadowToast.getTextOfLatestToast());
        assertFalse(old.exists());
        // The size label then shows Helper.getSize(0), the formatted size of an empty cache.
        assertEquals(com.widget.util.Helper.getSize(0), ((TextView) a.findViewById(R.id.cache_size)).getText().toString());
    }

    @Test
    public void privilegeChecksOneChoiceAndLeadsToTheBlackList() {
        PrivilegeActivity a = open(PrivilegeActivity.class, null);
        assertEquals(a.getString(R.string.setting_pri), title(a));
        ViewGroup all = a.findViewById(R.id.pri_all), self = a.findViewById(R.id.pri_none);
        // The choices exclude each other: child 1 of each row is its check mark, shown only on the
        // chosen row.
        all.performClick();
        assertEquals(View.VISIBLE, all.getChildAt(1).getVisibility());
        self.performClick();
        assertEquals(View.GONE, all.getChildAt(1).getVisibility());
        assertEquals(View.VISIBLE, self.getChildAt(1).getVisibility());
        a.findViewById(R.id.m_prv_btn).performClick();
        assertEquals(BlackActivity.class.getName(), next(a));
    }

    @Test
    public void aboutShowsTheVersionAndOpensCorpAndFun() throws Exception {
        SettingsActivity s = open(SettingsActivity.class, null);
        s.findViewById(R.id.m_about_btn).performClick();
        AboutActivity a = follow(s, AboutActivity.class);
        assertEquals("版本号 1.0", ((TextView) a.findViewById(R.id.version_name)).getText().toString());
        a.findViewById(R.id.fun_btn).performClick();
        assertEquals(a.getString(R.string.title_activity_fun), title(follow(a, FunActivity.class)));
        a.findViewById(R.id.corp_btn).performClick();
        CorpActivity corp = follow(a, CorpActivity.class);
        // A log file is put in the cache first; four taps on the corp screen's title then show a
        // toast and create aal.txt on external storage.
        FileIO.writeFile("log line", new File(LibApp.CACHE_DIR, "log.txt").getPath());
        View bar = corp.getAtionBarView().findViewById(R.id.title);
        for (int i = 0; i < 4; i++) bar.performClick();
        assertEquals("hello.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "aal.txt").exists());
    }
}
