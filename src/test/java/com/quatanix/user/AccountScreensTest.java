package com.quatanix.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravatro.weibo.wxapi.WXEntryActivity;
import com.quatanix.MainActivity;
import com.quatanix.R;
import com.quatanix.openplat.qq.LoginQQAct;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up, log in and out, password reset, phone and open-platform binding, as far as they run without the server's signing key. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @Before
    @After
    public void loggedOut() {
        Prefers.getPrefers().free();
        Session.get().logout();
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(RuntimeEnvironment.getApplication(), cls) : intent).setup().get();
    }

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

    public static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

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
        Intent in = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("CallActivity", MainActivity.class.getName());
        LoginActivity a = open(LoginActivity.class, in);
        String required = a.getString(R.string.error_field_required);
        type(a, R.id.account, "");
        a.findViewById(R.id.login_btn).performClick();
        assertEquals(required, error(a, R.id.account));
        type(a, R.id.account, "13800000001");
        type(a, R.id.password, "");
        a.findViewById(R.id.login_btn).performClick();
        assertEquals(required, error(a, R.id.password));
        a.findViewById(R.id.signup_btn).performClick();
        assertEquals(SignupActivity.class.getName(), next(a));
        a.findViewById(R.id.pw_find).performClick();
        assertEquals(ForgetPasswordActivity.class.getName(), next(a));
    }

    @Test
    public void signUpStepOneRefusesEmptyAndMalformedPhone() {
        SignupActivity a = open(SignupActivity.class, null);
        type(a, R.id.phone, "");
        a.findViewById(R.id.next_step).performClick();
        assertEquals(a.getString(R.string.error_field_required), error(a, R.id.phone));
        type(a, R.id.phone, "2380000000");
        a.findViewById(R.id.next_step).performClick();
        assertEquals(a.getString(R.string.error_invalid_email), error(a, R.id.phone));
    }

    @Test
    public void forgetPasswordChecksPhoneCodeAndPasswords() {
        ForgetPasswordActivity a = open(ForgetPasswordActivity.class, null);
        type(a, R.id.phone, "123");
        a.findViewById(R.id.send_sms_btn).performClick();
        assertEquals(a.getString(R.string.error_invalid_email), error(a, R.id.phone));
        type(a, R.id.phone, "13800000001");
        clickTxtR(a);
        assertEquals(a.getString(R.string.error_field_required), error(a, R.id.verify_code));
        type(a, R.id.verify_code, "123456");
        type(a, R.id.new_p, "1234");
        clickTxtR(a);
        assertEquals("错误的密码格式", error(a, R.id.new_p));
        type(a, R.id.new_p, "12345");
        type(a, R.id.new_p2, "54321");
        clickTxtR(a);
        assertEquals("两次密码不一样", error(a, R.id.new_p2));
    }

    @Test
    public void changePasswordChecksOldAndNewAndLinksToPasswordFind() {
        ResetPasswordActivity a = open(ResetPasswordActivity.class, null);
        type(a, R.id.old_p, "1234");
        clickTxtR(a);
        assertEquals("错误的密码格式", error(a, R.id.old_p));
        type(a, R.id.old_p, "oldpass");
        type(a, R.id.new_p, "newpass");
        type(a, R.id.new_p2, "newpasz");
        clickTxtR(a);
        assertNull(error(a, R.id.old_p));
        assertEquals("两次密码不一样", error(a, R.id.new_p2));
        a.findViewById(R.id.pw_find).performClick();
        assertEquals(ForgetPasswordActivity.class.getName(), next(a));
    }

    @Test
    public void phoneBindEnablesSendOnlyForAPhoneNumber() {
        PhoneBindActivity a = open(PhoneBindActivity.class, null);
        View send = a.findViewById(R.id.send_sms_btn);
        type(a, R.id.phone, "12345");
        assertFalse(send.isEnabled());
        type(a, R.id.phone, "13800000001");
        assertTrue(send.isEnabled());
        assertFalse(a.findViewById(R.id.submit_btn).isEnabled());
        a.findViewById(R.id.cancel_btn).performClick();
        assertEquals("", ((EditText) a.findViewById(R.id.phone)).getText().toString());
    }

    @Test
    public void openPlatformsAnswerNotInstalledOrCancelled() {
        LoginActivity login = open(LoginActivity.class, null);
        login.findViewById(R.id.m_wx_btn).performClick();
        assertEquals("您还没有安装微信客户端，快去下载吧！", ShadowToast.getTextOfLatestToast());

        Session.get().cacheUser(user(7, "seven"));
        AccountBindActivity bind = open(AccountBindActivity.class, null);
        ShadowToast.reset();
        confirm(bind, R.id.m_wx_btn, "确定与微信帐号绑定");
        assertEquals("您还没有安装微信客户端，快去下载吧！", ShadowToast.getTextOfLatestToast());
        confirm(bind, R.id.m_qq_btn, "确定与QQ帐号绑定");
        Intent qq = shadowOf(bind).getNextStartedActivity();
        assertEquals(LoginQQAct.class.getName(), qq.getComponent().getClassName());
        assertTrue(Robolectric.buildActivity(LoginQQAct.class, qq).setup().get().isFinishing());
        confirm(bind, R.id.m_wb_btn, "确定与微博帐号绑定");
        View wb = bind.findViewById(R.id.m_wb_btn);
        assertNull(wb.getTag());
        assertEquals("未绑定", ((TextView) ((android.view.ViewGroup) wb).getChildAt(2)).getText().toString());
        confirm(bind, R.id.m_bind_btn, "确定绑定手机号码");
        assertEquals(PhoneBindActivity.class.getName(), next(bind));

        Intent back = new Intent(RuntimeEnvironment.getApplication(), WXEntryActivity.class)
                .putExtra("errCode", -2).putExtra("state", "oauth_wechat_sdk");
        assertTrue(open(WXEntryActivity.class, back).isFinishing());
        assertEquals(7, Session.getUid());
    }

    private static void confirm(Activity a, int id, String message) {
        a.findViewById(id).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void openPlatformSignupKeepsThePlatformProfile() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), OpenPlatRegActivity.class)
                .putExtra("PLAT_F", "WEIXIN").putExtra("p_uid", "wx-1").putExtra("accessToken", "at")
                .putExtra("p_name", "微信昵称").putExtra("p_img", "http://img.example/a.png");
        OpenPlatRegActivity a = open(OpenPlatRegActivity.class, in);
        assertEquals("微信昵称", a.getSignupForm().nickName);
        type(a, R.id.phone, "1380000");
        a.findViewById(R.id.next_step).performClick();
        assertEquals(a.getString(R.string.error_invalid_email), error(a, R.id.phone));
    }

    @Test
    public void logOutClearsTheSessionAndOpensLogin() {
        Session.get().cacheUser(user(9, "nine"));
        assertTrue(Session.logined());
        SettingsActivity a = open(SettingsActivity.class, null);
        a.findViewById(R.id.m_logout_btn).performClick();
        assertFalse(Session.logined());
        assertNull(Session.get().user);
        assertNull(Prefers.getPrefers().getValue("Pass"));
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), login.getStringExtra("CallActivity"));
        assertEquals(MainActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }
}
