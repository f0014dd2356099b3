/*
 * Tests the account screens under Robolectric: log-in field checks, SMS sign-up, password reset
 * and change, rotation during sign-up, phone and open-platform binding, and log-out. Most tests
 * start a StubServer as the HTTP proxy and read the SMS codes it issued through
 * server.api.smsCode, so no real messages are needed. The static helpers (open, type, error, next,
 * confirm, waitToast) are shared, and UserScreensTest imports follow. Asynchronous server replies
 * are awaited with Screens.waitFor on a toast text, a fragment tag or an activity finishing.
 * Session and Prefers are process-wide, so they are reset around every test.
 */
package com.quatanix.user;

import static com.quatanix.user.UserScreensTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.bravatro.weibo.wxapi.WXEntryActivity;
import com.quatanix.MainActivity;
import com.quatanix.R;
import com.quatanix.Screens;
import com.quatanix.openplat.qq.LoginQQAct;
import com.quatanix.rmi.UserService;
import com.quatanix.setting.AccountBindActivity;
import com.quatanix.setting.PhoneBindActivity;
import com.quatanix.setting.ResetPasswordActivity;
import com.quatanix.setting.SettingsActivity;
import com.widget.Prefers;
import com.widget.Session;
import com.widget.User;
import com.widget.support.BaseActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import stubs.app.StubServer;

/** Sign up, log in and out, password reset, phone and open-platform binding, against the app's server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Running this before and after each test means every test starts logged out and leaves no
     * cached user or saved password behind for the next.
     */
    @Before
    @After
    public void loggedOut() {
        Prefers.getPrefers().free();
        Session.get().logout();
    }

    /**
     * A null intent is replaced by an explicit one for the class; setup() runs the activity
     * through create, start and resume before it is returned.
     */
    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent).setup().get();
    }

    /**
     * Reads the error set on a text field, or returns null when the field has none, so tests can
     * check that an error has been cleared.
     */
    public static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static void clickTxtR(BaseActivity a) {
        a.getAtionBarView().findViewById(R.id.action_bar_txtR).performClick();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call moves on to the next
     * started activity and returns null once none are left.
     */
    public static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** The app's server stand-in for one test; the program's HTTP traffic goes there. */
    public static StubServer stand() throws IOException {
        return StubServer.start(0).useAsProxy();
    }

    /**
     * Besides stopping the server, the proxy properties are cleared so that later tests do not
     * send traffic to a closed port.
     */
    public static void stop(StubServer server) {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Signs in as the log-in screen does (UserService.login, then the session keeps the user). */
    public static User signIn(String phone, String password) {
        // The login call goes straight to UserService, so the screens opened afterwards see an
        // already signed-in session.
        User u = new UserService().login(phone, password);
        Session.get().cacheUser(u);
        return u;
    }

    /**
     * Polls until the latest toast has exactly this text; an older toast with the same text would
     * satisfy it at once.
     */
    public static void waitToast(String text) {
        Screens.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Fills the fields from the id, e.g. id 5 gives the token "tok5" and the user "13800005".
     */
    public static User user(long id, String nick) {
        User u = new User();
        u.id = id;
        u.nick_name = nick;
        u.token = "tok" + id;
        u.user = "1380000" + id;
        u.pw = "secret";
        return u;
    }

    @Test
    public void logInRefusesEmptyFieldsAndLeadsToSignupAndPasswordFind() {
        // CallActivity names the screen to return to once the log-in is done.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("CallActivity", MainActivity.class.getName());
        LoginActivity a = open(LoginActivity.class, in);
        String required = a.getString(R.string.error_field_required);
        // The account field is checked first; the password error only appears once the account is
        // filled in.
        type(a, R.id.account, "");
        a.findViewById(R.id.login_btn).performClick();
        assertEquals(required, error(a, R.id.account));
        type(a, R.id.account, "13800000001");
        type(a, R.id.password, "");
        a.findViewById(R.id.login_btn).performClick();
        assertEquals(required, error(a, R.id.password));
        // next() removes each intent it returns, so the sign-up and password-find checks each see
        // their own click.
        a.findViewById(R.id.signup_btn).performClick();
        assertEquals(SignupActivity.class.getName(), next(a));
        a.findViewById(R.id.pw_find).performClick();
        assertEquals(ForgetPasswordActivity.class.getName(), next(a));
    }

    @Test
    public void signUpByPhoneRefusesATakenPhoneOrNickMakesTheAccountAndSignsIn() throws Exception {
        StubServer server = stand();
        try {
            LoginActivity login = open(LoginActivity.class, null);
            login.findViewById(R.id.signup_btn).performClick();
            SignupActivity a = follow(login, SignupActivity.class);
            type(a, R.id.phone, "");
            a.findViewById(R.id.next_step).performClick();
            assertEquals(a.getString(R.string.error_field_required), error(a, R.id.phone));
            // A malformed number gets the error_invalid_email message even though this field takes
            // a phone number.
            type(a, R.id.phone, "2380000000");
            a.findViewById(R.id.next_step).performClick();
            assertEquals(a.getString(R.string.error_invalid_email), error(a, R.id.phone));
            // This number is already registered on the server, which answers with the taken-phone
            // toast.
            type(a, R.id.phone, "13800000002");
            a.findViewById(R.id.next_step).performClick();
            waitToast("此手机号码已经注册了");

            type(a, R.id.phone, "13900000009"); // the picture code is fetched and sent with the SMS request
            a.findViewById(R.id.next_step).performClick();
            Screens.waitFor(() -> a.getFragmentManager().findFragmentByTag("sms") != null);
            // The server keeps the code it issued, and the test types it one digit into each of
            // the six boxes.
            String sms = server.api.smsCode("13900000009"); // the text message the user reads
            int[] boxes = {R.id.phone_1, R.id.phone_2, R.id.phone_3, R.id.phone_4, R.id.phone_5, R.id.phone_6};
            for (int i = 0; i < boxes.length; i++)
                type(a, boxes[i], sms.substring(i, i + 1));
            // Filling the last box moves the form on to the submit step, tagged "submit".
            Screens.waitFor(() -> a.getFragmentManager().findFragmentByTag("submit") != null);
            // "阿明" is the nickname of account 13800000001, as the last test asserts, so the server
            // refuses it.
            type(a, R.id.nickname, "阿明");
            type(a, R.id.password, "pass123");
            type(a, R.id.repassword, "pass123");
            a.findViewById(R.id.over_step).performClick();
            waitToast("昵称已被使用");
            type(a, R.id.nickname, "小新");
            a.findViewById(R.id.over_step).performClick();
            // Sign-up finishes its screen; the new account is then used on the log-in screen
            // opened at the start.
            Screens.waitFor(a::isFinishing);

            type(login, R.id.account, "13900000009");
            type(login, R.id.password, "pass123");
            login.findViewById(R.id.login_btn).performClick();
            Screens.waitFor(Session::logined);
            assertEquals("小新", Session.get().user.nick_name);
        } finally {
            stop(server);
        }
    }

    @Test
    public void forgetPasswordResetsItWithTheSmsCode() throws Exception {
        StubServer server = stand();
        try {
            LoginActivity login = open(LoginActivity.class, null);
            login.findViewById(R.id.pw_find).performClick();
            ForgetPasswordActivity a = follow(login, ForgetPasswordActivity.class);
            // "123" is rejected before any SMS is sent.
            type(a, R.id.phone, "123");
            a.findViewById(R.id.send_sms_btn).performClick();
            assertEquals(a.getString(R.string.error_invalid_email), error(a, R.id.phone));
            type(a, R.id.phone, "13800000002");
            // Submitting without a code flags the code field first.
            clickTxtR(a);
            assertEquals(a.getString(R.string.error_field_required), error(a, R.id.verify_code));
            a.findViewById(R.id.send_sms_btn).performClick();
            waitToast("验证码已发送");
            type(a, R.id.verify_code, server.api.smsCode("13800000002"));
            // "1234" fails the password format check; "newpass" passes it, and the confirmation
            // must then match exactly.
            type(a, R.id.new_p, "1234");
            clickTxtR(a);
            assertEquals("错误的密码格式", error(a, R.id.new_p));
            type(a, R.id.new_p, "newpass");
            type(a, R.id.new_p2, "newpasz");
            clickTxtR(a);
            assertEquals("两次密码不一样", error(a, R.id.new_p2));
            type(a, R.id.new_p2, "newpass");
            clickTxtR(a);
            waitToast("密码重置成功");
            assertTrue(a.isFinishing());
            // After the reset the old password no longer logs in, and the new one returns the same
            // account.
            assertNull(new UserService().login("13800000002", "123456"));
            assertEquals("小雨", new UserService().login("13800000002", "newpass").nick_name);
        } finally {
            stop(server);
        }
    }

    @Test
    public void changePasswordNeedsTheOldOneAndLinksToPasswordFind() throws Exception {
        StubServer server = stand();
        try {
            // The session has to hold a user before Settings opens, so the password change has an
            // account to work on.
            signIn("13800000003", "123456");
            SettingsActivity s = open(SettingsActivity.class, null);
            s.findViewById(R.id.m_mpwd_btn).performClick();
            ResetPasswordActivity a = follow(s, ResetPasswordActivity.class);
            type(a, R.id.old_p, "1234");
            clickTxtR(a);
            assertEquals("错误的密码格式", error(a, R.id.old_p));
            type(a, R.id.old_p, "oldpass");
            type(a, R.id.new_p, "newpass");
            type(a, R.id.new_p2, "newpasz");
            clickTxtR(a);
            // A well-formed old password clears its error even though the server has not checked
            // it yet.
            assertNull(error(a, R.id.old_p));
            assertEquals("两次密码不一样", error(a, R.id.new_p2));
            type(a, R.id.new_p2, "newpass");
            clickTxtR(a);
            // The server rejects "oldpass", so the screen stays open for another try.
            waitToast("原密码错误");
            assertFalse(a.isFinishing());
            type(a, R.id.old_p, "123456");
            clickTxtR(a);
            waitToast("密码修改成功");
            assertTrue(a.isFinishing());
            // A successful change also replaces the password saved in Prefers under "Pass".
            assertEquals("newpass", Prefers.getPrefers().getValue("Pass"));
            assertNull(new UserService().login("13800000003", "123456"));
            assertNotNull(new UserService().login("13800000003", "newpass"));
            a.findViewById(R.id.pw_find).performClick();
            assertEquals(ForgetPasswordActivity.class.getName(), next(a));
        } finally {
            stop(server);
        }
    }

    @Test
    public void signupTurnedAroundKeepsItsStepAndPhone() throws Exception {
        StubServer server = stand();
        try {
            // The controller is kept so the activity can be recreated with its saved state.
            org.robolectric.android.controller.ActivityController<SignupActivity> c = Robolectric.buildActivity(SignupActivity.class).setup();
            type(c.get(), R.id.phone, "13900000009");
            c.get().findViewById(R.id.next_step).performClick();
            Screens.waitFor(() -> c.get().getFragmentManager().findFragmentByTag("sms") != null);
            c.recreate(); // e.g. the device is rotated on the SMS step
            // After recreate exactly one fragment is tagged "first", so restoring does not add a
            // second copy, and the typed phone survives the restart.
            assertEquals(1, c.get().getFragmentManager().getFragments().stream().filter(f -> "first".equals(f.getTag())).count());
            assertEquals("13900000009", c.get().getTephone());
        } finally {
            stop(server);
        }
    }

    @Test
    public void boundAccountsListThePlatformAndBindAPhoneWithItsSmsCode() throws Exception {
        StubServer server = stand();
        try {
            // signed in through WeChat: the open/login call WXEntryActivity's LoginTask makes once WeChat answers
            Session.get().cacheUser(new UserService().regWithPlatform("40", "wx-open-1", null, "wx-token", "wx-refresh", "微信用户", null));
            SettingsActivity s = open(SettingsActivity.class, null);
            s.findViewById(R.id.m_bind_btn).performClick();
            AccountBindActivity bind = follow(s, AccountBindActivity.class);
            ViewGroup wx = bind.findViewById(R.id.m_wx_btn), phone = bind.findViewById(R.id.m_bind_btn);
            // The row's tag is set once the bound accounts have loaded, so the test waits for it
            // before reading the labels.
            Screens.waitFor(() -> wx.getTag() != null);
            // Child 2 of each row is the label that shows the bound name, or the not-bound text.
            assertEquals("微信用户", ((TextView) wx.getChildAt(2)).getText().toString());
            assertEquals("未绑定", ((TextView) phone.getChildAt(2)).getText().toString());

            confirm(bind, R.id.m_bind_btn, "确定绑定手机号码");
            ShadowActivity.IntentForResult started = shadowOf(bind).getNextStartedActivityForResult();
            // The bind screen starts the phone form for a result; the form is built from that same
            // intent so its result can be handed back later.
            PhoneBindActivity a = Robolectric.buildActivity(PhoneBindActivity.class, started.intent).setup().get();
            View send = a.findViewById(R.id.send_sms_btn);
            // A 5-digit number leaves the send button disabled and an 11-digit one enables it;
            // submit stays disabled until a code has been sent.
            type(a, R.id.phone, "12345");
            assertFalse(send.isEnabled());
            type(a, R.id.phone, "13900000007");
            assertTrue(send.isEnabled());
            assertFalse(a.findViewById(R.id.submit_btn).isEnabled());
            // Cancel clears the phone field.
            a.findViewById(R.id.cancel_btn).performClick();
            assertEquals("", ((EditText) a.findViewById(R.id.phone)).getText().toString());
            type(a, R.id.phone, "13900000007");
            send.performClick();
            Screens.waitFor(() -> a.findViewById(R.id.submit_btn).isEnabled());
            // Appending a digit turns the issued code into a wrong one.
            type(a, R.id.verify_code, server.api.smsCode("13900000007") + "1");
            a.findViewById(R.id.submit_btn).performClick();
            waitToast("验证码错误");
            assertFalse(a.isFinishing()); // a wrong code keeps the form for another try
            type(a, R.id.verify_code, server.api.smsCode("13900000007"));
            a.findViewById(R.id.submit_btn).performClick();
            waitToast("手机绑定成功");
            assertTrue(a.isFinishing());
            assertTrue(Session.get().isMobileBind());
            // The form's result is handed back to the bind screen by hand, which then refreshes
            // the phone row.
            shadowOf(bind).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
            Screens.waitFor(() -> "13900000007".equals(((TextView) phone.getChildAt(2)).getText().toString()));
        } finally {
            stop(server);
        }
    }

    @Test
    public void openPlatformsAnswerNotInstalledOrCancelled() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        // The WeChat client is not installed in the test environment, so the screen only shows the
        // not-installed toast.
        login.findViewById(R.id.m_wx_btn).performClick();
        assertEquals("您还没有安装微信客户端，快去下载吧！", ShadowToast.getTextOfLatestToast());

        StubServer server = stand();
        try {
            User me = signIn("13800000001", "123456");
            AccountBindActivity bind = open(AccountBindActivity.class, null);
            TextView phone = (TextView) ((ViewGroup) bind.findViewById(R.id.m_bind_btn)).getChildAt(2);
            Screens.waitFor(() -> "13800000001".equals(phone.getText().toString()));
            // Clearing the toasts makes sure the next assertion reads the toast from the WeChat
            // bind and not the earlier one.
            ShadowToast.reset();
            confirm(bind, R.id.m_wx_btn, "确定与微信帐号绑定");
            assertEquals("您还没有安装微信客户端，快去下载吧！", ShadowToast.getTextOfLatestToast());
            confirm(bind, R.id.m_qq_btn, "确定与QQ帐号绑定");
            Intent qq = shadowOf(bind).getNextStartedActivity();
            assertEquals(LoginQQAct.class.getName(), qq.getComponent().getClassName());
            // The QQ log-in screen finishes itself as soon as it has been set up here.
            assertTrue(Robolectric.buildActivity(LoginQQAct.class, qq).setup().get().isFinishing());
            confirm(bind, R.id.m_wb_btn, "确定与微博帐号绑定");
            View wb = bind.findViewById(R.id.m_wb_btn);
            // After confirming the Weibo bind the row keeps a null tag and the not-bound label.
            assertNull(wb.getTag());
            assertEquals("未绑定", ((TextView) ((ViewGroup) wb).getChildAt(2)).getText().toString());

            // An errCode of -2 with this state makes WXEntryActivity finish, and the signed-in
            // user stays the same.
            Intent back = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                    .putExtra("errCode", -2).putExtra("state", "oauth_wechat_sdk");
            assertTrue(open(WXEntryActivity.class, back).isFinishing());
            assertEquals(me.id, Session.getUid());
        } finally {
            stop(server);
        }
    }

    /**
     * Clicks the row, checks the message of the newest dialog, presses its positive button, then
     * idles the main looper so the work posted by the button runs before the test goes on.
     */
    private static void confirm(Activity a, int id, String message) {
        a.findViewById(id).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openPlatformSignupKeepsThePlatformProfile() {
        // The platform extras fill the sign-up form, and the platform nickname becomes the form's
        // nickname.
        Intent in = new Intent(RuntimeEnvironment.getApplication(), OpenPlatRegActivity.class)
                .putExtra("PLAT_F", "WEIXIN").putExtra("p_uid", "wx-1").putExtra("accessToken", "at")
                .putExtra("p_name", "微信昵称").putExtra("p_img", "http://img.example/a.png");
        OpenPlatRegActivity a = open(OpenPlatRegActivity.class, in);
        assertEquals("微信昵称", a.getSignupForm().nickName);
        // A 7-digit phone is refused with the same invalid-format message used in the other phone
        // forms.
        type(a, R.id.phone, "1380000");
        a.findViewById(R.id.next_step).performClick();
        assertEquals(a.getString(R.string.error_invalid_email), error(a, R.id.phone));
    }

    @Test
    public void logInRefusesAWrongPasswordShowsTheUserAndLogsOut() throws Exception {
        StubServer server = stand();
        try {
            MainActivity main = Screens.open(MainActivity.class, null);
            main.findViewById(R.id.bar_main_mine).performClick();
            Screens.draw(main);
            main.findViewById(R.id.login_btn).performClick();
            LoginActivity login = follow(main, LoginActivity.class);
            type(login, R.id.account, "13800000001");
            type(login, R.id.password, "654321");
            login.findViewById(R.id.login_btn).performClick();
            // A wrong password leaves the session logged out and keeps the screen open for another
            // try.
            waitToast("账号或密码错误");
            assertFalse(Session.logined());
            type(login, R.id.password, "123456");
            login.findViewById(R.id.login_btn).performClick();
            Screens.waitFor(login::isFinishing);
            assertTrue(Session.logined());
            assertEquals("阿明", Session.get().user.nick_name);

            // Each poll redraws the tab, because the profile loads asynchronously and the fans
            // view may not exist yet.
            main.findViewById(R.id.bar_main_mine).performClick(); // the user as the stand-in holds them
            Screens.waitFor(() -> {
                Screens.draw(main);
                TextView fans = main.findViewById(R.id.fans_txt);
                return fans != null && "2".equals(fans.getText().toString());
            });
            assertEquals("阿明", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
            // The right icon on the main action bar opens Settings.
            main.getAtionBarView().findViewById(R.id.action_bar_iconR).performClick();
            SettingsActivity a = follow(main, SettingsActivity.class);
            // Log-out clears the session user and the saved password, starts the log-in screen
            // with Settings as its CallActivity, then starts Main, and finishes Settings.
            a.findViewById(R.id.m_logout_btn).performClick();
            assertFalse(Session.logined());
            assertNull(Session.get().user);
            assertNull(Prefers.getPrefers().getValue("Pass"));
            Intent again = shadowOf(a).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), again.getComponent().getClassName());
            assertEquals(SettingsActivity.class.getName(), again.getStringExtra("CallActivity"));
            assertEquals(MainActivity.class.getName(), next(a));
            assertTrue(a.isFinishing());
        } finally {
            stop(server);
        }
    }
}
