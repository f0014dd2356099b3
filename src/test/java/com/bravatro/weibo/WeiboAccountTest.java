/*
 * Drives the client's account screens in Robolectric: login, platform binding, registration,
 * password recovery and change, phone binding, profile and identity editing, account switching,
 * following an official account and opening shared media. Each test starts activities, types and
 * clicks. It uses waitFor wherever the screen answers only after a server reply, while checks made
 * locally on the input are asserted right after the click. Results are read from toasts, the next
 * started activity, the logged-in user and the server's held users and outbox. Gallery is a
 * content provider that the gallery-share test registers.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.TextView;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.Userinfo;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.user.AccountFollowAct;
import com.bravatro.weibo.user.AccountInfoDetailAct;
import com.bravatro.weibo.user.AccountInfoEditAct;
import com.bravatro.weibo.user.AccountManageAct;
import com.bravatro.weibo.user.IDEditAct;
import com.bravatro.weibo.user.ShareBlogDetailAct;
import com.bravatro.weibo.user.ShareDirectAct;
import com.bravatro.weibo.user.ShareLoginAct;
import com.bravatro.weibo.video.CameraEffectAct;
import com.bravatro.weibo.user.UserManageAct;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.user.PhoneBindAct;
import com.bravatro.weibo.user.PwForget2NickAct;
import com.bravatro.weibo.user.PwForgetAct;
import com.bravatro.weibo.user.PwModifyAct;
import com.bravatro.weibo.user.PwResetAct;
import com.bravatro.weibo.widget.LoaderAsyncTask;
import com.bravatro.weibo.user.LoginOathWebAct;
import com.bravatro.weibo.user.LoginSinaAct;
import com.bravatro.weibo.user.LoginSyncAccountAct;
import com.bravatro.weibo.user.RegistAct;
import com.bravatro.weibo.user.RegistSmsAct;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

/** The weibo client's log-in, registration and password jobs, against the server stand-in. */
public class WeiboAccountTest extends WeiboTestBase {

	/** The text of the tip bubble (TipsToast) shown last. */
	static String tip() {
		// Null when no toast was shown, when it has no custom view, or when that view lacks a
		// title; otherwise the title's text.
		Toast t = ShadowToast.getLatestToast();
		View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.title);
		return v == null ? null : ((TextView) v).getText().toString();
	}

	@Test
	public void loginActRefusesEmptyAndWrongThenLogsIn() {
		LoginAct a = start(LoginAct.class);
		click(a, R.id.sure);
		// Asserted without waiting: an empty account is refused on the screen before any request.
		assertEquals("请输入登录账号!", toast());
		type(a, R.id.email, "xiaoming@videoapp.example");
		type(a, R.id.password, "12");
		click(a, R.id.sure);
		// A two-character password breaks the 6 to 16 character rule and is also refused locally.
		assertEquals("密码应为6-16位的数字,字母", toast());
		type(a, R.id.password, "654321");
		click(a, R.id.sure);
		// A well-formed but wrong password needs the server's answer, so the test waits for it and
		// stays logged out.
		waitFor(() -> "密码错误".equals(toast()));
		assertFalse(CacheService.logined());
		type(a, R.id.password, "123456");
		click(a, R.id.sure);
		waitFor(a::isFinishing);
		assertTrue(CacheService.logined());
		assertEquals("小明", CacheService.getLoginUser().nickName);
		// The saved login account keeps the typed account at index 0.
		assertEquals("xiaoming@videoapp.example", Prefers.getPrefers().getLoginAccount()[0]);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(HotAct.class.getName(), next.getComponent().getClassName());
		// Success opens HotAct with the HomeAct intent carried as RedirectIntent.
		assertEquals(HomeAct.class.getName(), ((Intent) next.getParcelableExtra("RedirectIntent")).getComponent().getClassName());
	}

	@Test
	public void loginChoiceRefusesEmptyAndWrongThenLogsIn() {
		LoginChoiceAct a = start(LoginChoiceAct.class);
		// A nickname is accepted as the account; with no password the screen refuses before
		// sending.
		type(a, R.id.email, "小红");
		click(a, R.id.sure);
		assertEquals("请输入登录密码!", toast());
		type(a, R.id.password, "000000");
		click(a, R.id.sure);
		waitFor(() -> "密码错误".equals(toast()));
		type(a, R.id.password, "123456");
		click(a, R.id.sure);
		waitFor(a::isFinishing);
		assertEquals("小红", CacheService.getLoginUser().nickName);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(LoginChoiceAct.class.getName(), next.getComponent().getClassName());
		// On success the screen starts itself again with IsFinish set.
		assertTrue(next.getBooleanExtra("IsFinish", false));
	}

	@Test
	public void visitorBindsAPlatformAccountFromLoginAndBecomesItsUser() {
		visitor();
		// Account id 22 is prepared before the login screen opens, and its sync-login button leads
		// to the binding screen.
		account(22);
		LoginAct login = start(LoginAct.class);
		click(login, R.id.layout_sync_login2);
		Intent next = shadowOf(login).getNextStartedActivity();
		LoginSyncAccountAct a = start(LoginSyncAccountAct.class, next);
		assertEquals("新浪微博", ((TextView) a.findViewById(R.id.account_title)).getText().toString());
		click(a, R.id.sure);
		// Empty account and password are refused before any request.
		assertEquals("请输入您的账号和密码!", toast());
		type(a, R.id.account, "weibo_fan");
		type(a, R.id.password, "secret1");
		click(a, R.id.sure);
		// Success shows an invite dialog, and the success toast is checked once the dialog is
		// there.
		waitFor(() -> dialogWith(d -> texts(d.getWindow().getDecorView()).contains("推荐给新浪微博好友")) != null);
		assertEquals("新浪微博授权成功!\n您已可以用刚刚绑定的 新浪微博账号 登录", toast());
		// A first Sina binding offers to invite its friends; declining closes the screen.
		dialogButton("推荐给新浪微博好友", DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals("weibo_fan", CacheService.getLoginUser().nickName);
		// The binds map is keyed by account id; for this binding it holds the typed account name.
		assertEquals("weibo_fan", ((java.util.Map<?, ?>) get(heldUser("weibo_fan"), "binds")).get(22));
	}

	@Test
	public void openPlatformLoginsEndWhenTheirClientsAreMissing() throws Exception {
		account(22);
		LoginChoiceAct choice = start(LoginChoiceAct.class);
		GridView grid = choice.findViewById(R.id.grid);
		java.util.Map<String, Activity> opened = new java.util.HashMap<>();
		// Clicks every grid entry in turn; each click stores the chosen account under SyncAccount,
		// and its name keys the screen it opened.
		for (int i = 0; i < grid.getCount(); i++) {
			grid.performItemClick(null, i, i);
			Intent next = shadowOf(choice).getNextStartedActivity();
			assertTrue(next.getBooleanExtra("AsUser", false));
			opened.put(((SyncAccount) CacheService.get("SyncAccount", false)).accountName, start(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
		}
		// The entries whose client app is not installed close at once, and a not-installed toast
		// is the latest shown.
		assertTrue(opened.get("QQ空间").isFinishing());
		assertTrue(opened.get("微信").isFinishing());
		assertTrue(opened.get("腾讯微博").isFinishing());
		assertEquals("腾讯微博客户端还未安装", toast());
		// A web-based entry stays open on its provider's authorization page, checked by the URL
		// its WebView loaded last.
		assertFalse(opened.get("人人网").isFinishing());
		assertTrue(shadowOf((WebView) opened.get("新浪微博").findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("https://api.weibo.com/oauth2/authorize"));
		assertTrue(shadowOf((WebView) opened.get("人人网").findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("https://graph.renren.com/oauth/authorize"));
		assertTrue(shadowOf((WebView) opened.get("豆瓣").findViewById(R.id.web_view)).getLastLoadedUrl().startsWith("https://www.douban.com/service/auth2/auth"));
		// With the Sina client installed its SSO log-in runs, and the SDK stand-in answers cancelled.
		PackageInfo sina = new PackageInfo();
		sina.packageName = "com.sina.weibo";
		sina.versionName = "5.2";
		// Once the client package is installed, the same entry starts LoginSinaAct, which closes
		// at once.
		shadowOf(choice.getPackageManager()).installPackage(sina);
		grid.performItemClick(null, 1, 1);
		Intent next = shadowOf(choice).getNextStartedActivity();
		assertEquals(LoginSinaAct.class.getName(), next.getComponent().getClassName());
		assertTrue(start(LoginSinaAct.class, next).isFinishing());
		// At the end the server holds exactly 3 users.
		assertEquals(3, ((java.util.Map<?, ?>) held("users")).size());
	}

	@Test
	public void registersInThreeStepsAndFollowsTheRecommended() {
		RegistAAct a = start(RegistAAct.class);
		type(a, R.id.email, "xiaoming@videoapp.example");
		type(a, R.id.password, "abc123");
		click(a, R.id.sure);
		// The taken email is shown in the email_notice field rather than a toast, so the test
		// waits until no LoaderAsyncTask is active.
		waitFor(() -> !LoaderAsyncTask.isActiveCurTask());
		assertEquals("邮箱已被注册", text(a, R.id.email_notice));
		type(a, R.id.email, "newbie@videoapp.example");
		click(a, R.id.sure);
		waitFor(a::isFinishing);
		RegistBAct b = start(RegistBAct.class, shadowOf(a).getNextStartedActivity());
		assertEquals(View.GONE, b.findViewById(R.id.layout_pw).getVisibility());
		type(b, R.id.nick_name, "小红");
		click(b, R.id.next_step);
		waitFor(() -> !LoaderAsyncTask.isActiveCurTask());
		// A taken nickname is likewise shown in nick_notice after the loader task ends.
		assertEquals("此昵称已经被占用了！", text(b, R.id.nick_notice));
		type(b, R.id.nick_name, "新朋友");
		click(b, R.id.next_step);
		// The held user already carries the new nickname and a province once the third step is
		// about to open; the province was not typed here.
		waitFor(() -> shadowOf(b).peekNextStartedActivity() != null);
		Object u = heldUser("newbie@videoapp.example");
		assertEquals("新朋友", get(u, "name"));
		assertEquals("北京", get(u, "province"));
		RegistCAct c = start(RegistCAct.class, shadowOf(b).getNextStartedActivity());
		waitFor(() -> ((GridView) c.findViewById(R.id.grid)).getCount() > 0);
		// After check and sure, the new user follows 3 users, is logged in, and HotAct opens.
		click(c, R.id.check);
		click(c, R.id.sure);
		waitFor(c::isFinishing);
		assertEquals(3, ((java.util.Set<?>) get(u, "follows")).size());
		assertEquals("新朋友", CacheService.getLoginUser().nickName);
		assertEquals(HotAct.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void recommendedStepSubmitsWhenMoreThanTwelveAreRecommended() {
		login("xiaoming@videoapp.example");
		java.util.List<com.bravatro.weibo.model.UserGeneral> many = new java.util.ArrayList<>();
		// Thirteen cached recommendations, one more than twelve; the step must still submit and
		// finish.
		for (int i = 0; i < 13; i++) many.add(new com.bravatro.weibo.model.UserGeneral());
		CacheService.set("RecommendUsers", many);
		RegistCAct c = start(RegistCAct.class);
		// Waits for child views, not just adapter items, so the grid is laid out before
		// submitting.
		waitFor(() -> ((GridView) c.findViewById(R.id.grid)).getChildCount() > 0);
		click(c, R.id.sure);
		waitFor(c::isFinishing);
	}

	@Test
	public void registActRefusesATakenNickThenRegistersAndLogsIn() {
		RegistAct a = start(RegistAct.class);
		// With every field empty, the nickname is the one reported.
		click(a, R.id.sure);
		assertEquals("请输入昵称", toast());
		type(a, R.id.nick, "阿强");
		type(a, R.id.password, "abc123");
		type(a, R.id.mobile, "13900000009");
		click(a, R.id.sure);
		waitFor(() -> "此昵称已被抢占了,改一个吧！".equals(toast()));
		type(a, R.id.nick, "阿花");
		click(a, R.id.sure);
		waitFor(a::isFinishing);
		assertEquals("阿花", CacheService.getLoginUser().nickName);
		assertEquals("13900000009", get(heldUser("阿花"), "phone"));
		// No sex was picked on this screen, yet the held user has 2.
		assertEquals(2, get(heldUser("阿花"), "sex"));
	}

	@Test
	public void smsRegistrationChecksTheNickAndTextsTheCode() {
		RegistSmsAct a = start(RegistSmsAct.class);
		EditText nick = a.findViewById(R.id.nick);
		nick.requestFocus();
		nick.setText("小明");
		// Moving focus off the nickname field triggers the nickname check, whose answer comes as a
		// tip bubble, not a toast.
		a.findViewById(R.id.password).requestFocus();
		waitFor(() -> "此昵称已被抢占了,改一个吧！".equals(tip()));
		nick.setText("短信君");
		type(a, R.id.password, "abc123");
		click(a, R.id.sure);
		waitFor(a::isFinishing);
		assertEquals("短信君", CacheService.getLoginUser().nickName);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("10690000100", sms.getDestinationAddress());
		// Registering texts ZC followed by the user's held code to a fixed number.
		assertEquals("ZC" + get(heldUser("短信君"), "code"), sms.getText());
	}

	@Test
	public void webLoginLoadsItsPageAndLogsInWithTheReturnedToken() {
		// Account id 23 is placed in the cache under SyncAccount before each of the two screens
		// starts.
		CacheService.set("SyncAccount", account(23));
		LoginOathWebAct refused = start(LoginOathWebAct.class, new Intent().putExtra("AsUser", true));
		WebView web = refused.findViewById(R.id.web_view);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://graph.renren.com/oauth/authorize"));
		// The test feeds the redirect to onPageStarted itself; an error in the URL fragment gives
		// a failure toast and closes the screen.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.app.example/#error=access_denied", null);
		assertEquals("人人网-授权失败...", toast());
		assertTrue(refused.isFinishing());
		CacheService.set("SyncAccount", account(23));
		LoginOathWebAct a = start(LoginOathWebAct.class, new Intent().putExtra("AsUser", true));
		web = a.findViewById(R.id.web_view);
		// An access token in the fragment logs in a new user and stores the token as the id 23
		// binding.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.app.example/#access_token=rr-token-1&expires_in=3600", null);
		waitFor(a::isFinishing);
		assertEquals("人人网用户", CacheService.getLoginUser().nickName);
		assertEquals("rr-token-1", ((java.util.Map<?, ?>) get(heldUser("人人网用户"), "binds")).get(23));
		assertEquals(LoginChoiceAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountManageBindsThroughTheWebLoginAndUnbinds() {
		login("xiaoming@videoapp.example");
		account(23);
		AccountManageAct m = start(AccountManageAct.class);
		GridView grid = m.findViewById(R.id.grid);
		// Finds the grid position by the platform's account name instead of assuming an order.
		int renren = 0;
		while (!"人人网".equals(((SyncAccount) grid.getItemAtPosition(renren)).accountName)) renren++;
		grid.performItemClick(null, renren, renren);
		// The binding web screen is started for a result; its token reply binds id 23 to the
		// logged-in user.
		LoginOathWebAct web = start(LoginOathWebAct.class, shadowOf(m).getNextStartedActivityForResult().intent);
		WebView view = web.findViewById(R.id.web_view);
		shadowOf(view).getWebViewClient().onPageStarted(view, "http://www.app.example/#access_token=rr-token-2", null);
		waitFor(web::isFinishing);
		assertEquals("人人网授权成功!", toast());
		Object xiaoming = heldUser("小明");
		assertEquals("rr-token-2", ((java.util.Map<?, ?>) get(xiaoming, "binds")).get(23));
		// Clicking a bound entry again asks whether to unbind; confirming empties the binds map.
		grid.performItemClick(null, renren, renren);
		dialogClick("要取消对人人网的绑定吗?", R.id.ok);
		waitFor(() -> "取消人人网的绑定成功!".equals(toast()));
		assertTrue(((java.util.Map<?, ?>) get(xiaoming, "binds")).isEmpty());
	}

	@Test
	public void passForgetSendsTheResetByMailOrSms() {
		PassForgetAct a = start(PassForgetAct.class);
		// An empty email is refused before sending.
		click(a, R.id.sure);
		assertEquals("请输入邮箱", toast());
		type(a, R.id.email, "xiaoming@videoapp.example");
		click(a, R.id.sure);
		waitFor(() -> "已成功发送密码找回请求,请注意查收！".equals(toast()));
		type(a, R.id.tel, "13800000002");
		click(a, R.id.sure2);
		// Mail and SMS requests land in the outbox in the order sent, so both are checked by
		// index.
		waitFor(() -> ((java.util.List<?>) held("outbox")).size() == 2);
		assertTrue(String.valueOf(((java.util.List<?>) held("outbox")).get(0)).startsWith("mail:xiaoming@videoapp.example 找回密码验证码"));
		assertTrue(String.valueOf(((java.util.List<?>) held("outbox")).get(1)).startsWith("sms:13800000002 找回密码验证码"));
	}

	@Test
	public void forgottenPasswordIsResetWithThePhoneCode() {
		PwForgetAct a = start(PwForgetAct.class);
		click(a, R.id.sure);
		assertEquals("请输入已绑定的邮箱或手机号", toast());
		type(a, R.id.bindEntity, "13800000003");
		// A phone number is accepted as the bound entity and carried on to PhoneBindAct.
		click(a, R.id.sure);
		waitFor(a::isFinishing);
		PhoneBindAct p = start(PhoneBindAct.class, shadowOf(a).getNextStartedActivity());
		assertEquals("13800000003", text(p, R.id.phone));
		type(p, R.id.verify_code, "000000");
		click(p, R.id.btn_submit);
		waitFor(() -> "验证码错误".equals(toast()));
		// sentCode() gives the right code after the wrong one has been refused.
		type(p, R.id.verify_code, sentCode());
		click(p, R.id.btn_submit);
		waitFor(p::isFinishing);
		PwResetAct r = start(PwResetAct.class, shadowOf(p).getNextStartedActivity());
		type(r, R.id.password, "newpw88");
		type(r, R.id.password2, "newpw89");
		click(r, R.id.sure);
		// Mismatched passwords are refused locally, without waiting.
		assertEquals("密码不一致", toast());
		type(r, R.id.password2, "newpw88");
		click(r, R.id.sure);
		waitFor(r::isFinishing);
		assertEquals("已成功修改账号密码！", toast());
		// The reset lands on the held user who owns that phone.
		assertEquals("newpw88", get(heldUser("阿强"), "pw"));
	}

	@Test
	public void passwordByNickIsResetOnlyWithoutMailOrPhone() {
		// A user registered with null email and phone; the screen refuses a user who has either,
		// and it passes the held reset code on as authcode.
		new UserService().registUser2("无名氏", "abc123", 1, null, null);
		PwForget2NickAct a = start(PwForget2NickAct.class);
		type(a, R.id.imei, "小明");
		click(a, R.id.sure);
		waitFor(() -> "请通过绑定的邮箱或手机找回密码".equals(toast()));
		type(a, R.id.imei, "无名氏");
		click(a, R.id.sure);
		waitFor(a::isFinishing);
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals("无名氏", next.getStringExtra("name"));
		assertEquals(get(heldUser("无名氏"), "resetCode"), next.getStringExtra("authcode"));
	}

	@Test
	public void passwordIsChangedWithTheOldOne() {
		login("xiaohong@videoapp.example");
		PwModifyAct a = start(PwModifyAct.class);
		type(a, R.id.pw_old, "999999");
		type(a, R.id.pw_new, "abc");
		click(a, R.id.sure);
		// The new-password length rule is checked before the old password is sent.
		assertEquals("密码应为6-16位的数字,字母", toast());
		type(a, R.id.pw_new, "hong2024");
		click(a, R.id.sure);
		waitFor(() -> "原密码错误".equals(toast()));
		type(a, R.id.pw_old, "123456");
		click(a, R.id.sure);
		waitFor(a::isFinishing);
		assertEquals("密码修改成功", toast());
		assertEquals("hong2024", get(heldUser("小红"), "pw"));
		// The saved login keeps the new password at index 1.
		assertEquals("hong2024", Prefers.getPrefers().getLoginAccount()[1]);
	}

	@Test
	public void phoneIsBoundAndUnboundWithTextedCodes() {
		login("xiaoming@videoapp.example");
		PhoneBindAct a = start(PhoneBindAct.class);
		type(a, R.id.phone, "13800000002");
		click(a, R.id.btn_send_code);
		// Sending a code to a phone that another user has bound is refused.
		waitFor(() -> "手机号已被绑定".equals(toast()));
		type(a, R.id.phone, "13911112222");
		click(a, R.id.btn_send_code);
		waitFor(() -> "验证码已向绑定的手机发送".equals(toast()));
		type(a, R.id.verify_code, sentCode());
		click(a, R.id.btn_submit);
		waitFor(a::isFinishing);
		// The bound number is also returned in the result intent under Phone.
		assertEquals("13911112222", shadowOf(a).getResultIntent().getStringExtra("Phone"));
		assertEquals("13911112222", get(heldUser("小明"), "phone"));
		PhoneBindAct c = start(PhoneBindAct.class, new Intent().putExtra("Phone", "13911112222").putExtra("Action", PhoneBindAct.OP_CANCEL_BIND));
		// In unbind mode the number is given by the intent, and the phone field is gone.
		assertEquals(View.GONE, c.findViewById(R.id.phone).getVisibility());
		click(c, R.id.btn_send_code);
		waitFor(() -> "验证码已向绑定的手机发送".equals(toast()));
		type(c, R.id.verify_code, sentCode());
		click(c, R.id.btn_submit);
		waitFor(c::isFinishing);
		assertEquals("已成功取消绑定手机号:13911112222", toast());
		assertEquals(null, get(heldUser("小明"), "phone"));
	}

	@Test
	public void accountDetailListsTheUsersInfo() {
		login("xiaoming@videoapp.example");
		Userinfo hong = new UserService().loadUserInfo((Long) get(heldUser("小红"), "id"), null);
		// The detail screen reads its info from the cache under its own simple class name.
		CacheService.set(AccountInfoDetailAct.class.getSimpleName(), hong.accountInfo);
		AccountInfoDetailAct a = start(AccountInfoDetailAct.class);
		String shown = texts(a.getListView());
		// Label and value appear on separate lines in the gathered text.
		assertTrue(shown, shown.contains("昵称:\n小红"));
	}

	@Test
	public void accountInfoIsLoadedEditedAndSaved() {
		login("xiaoming@videoapp.example");
		AccountInfoEditAct a = start(AccountInfoEditAct.class);
		// The profile loads asynchronously, so the test waits for the nickname to appear.
		waitFor(() -> "小明".equals(text(a, R.id.nick_name)));
		assertEquals("13800000001", text(a, R.id.phone_binded));
		// July 31, then April: the day is cut to April's 30.
		click(a, R.id.layout_birthday);
		android.app.Dialog date = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		// List positions are 0-based: month 6 is July, day 30 is the 31st and month 3 is April;
		// each pick clicks the row view taken from the adapter.
		for (int[] pick : new int[][] { { R.id.listMonth, 6 }, { R.id.listDay, 30 }, { R.id.listMonth, 3 } }) {
			ListView l = date.findViewById(pick[0]);
			l.getAdapter().getView(pick[1], null, l).performClick();
		}
		date.findViewById(R.id.sure).performClick();
		// The year is not checked, only that the date ends in April 30.
		assertTrue(text(a, R.id.birthday), text(a, R.id.birthday).endsWith("-04-30"));
		type(a, R.id.nick_name, "小红");
		click(a, R.id.submit);
		// Another user's nickname is refused by the server.
		waitFor(() -> "此昵称已经被占用了！".equals(toast()));
		type(a, R.id.nick_name, "明明");
		type(a, R.id.des, "爱拍视频");
		type(a, R.id.school, "北京大学");
		click(a, R.id.submit);
		waitFor(a::isFinishing);
		assertEquals("个人信息保存成功!", toast());
		Object u = heldUser("明明");
		assertEquals("爱拍视频", get(u, "content"));
		assertEquals("北京大学", get(u, "school"));
		assertEquals("明明", CacheService.getLoginUser().nickName);
	}

	@Test
	public void identityIsSubmittedWithBothCardPhotos() {
		login("xiaoming@videoapp.example");
		IDEditAct a = start(IDEditAct.class);
		click(a, R.id.refer);
		// With both fields empty, the card number is the one reported; once it is typed, the
		// missing front photo is reported next.
		assertEquals("身份证不能为空", toast());
		type(a, R.id.name_edit, "王小明");
		type(a, R.id.card_edit, "110105194912310021");
		click(a, R.id.refer);
		assertEquals("身份证正面未选择", toast());
		for (int id : new int[] { R.id.positive_id, R.id.negative_id }) {
			click(a, id);
			// Menu item 1 opens ImgCropSelectAct for a result; that screen is never run here.
			clickMenu(1);
			assertEquals(ImgCropSelectAct.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
			// The crop screen hands the picked picture to the listener that imgSelect left for it.
			((ImgCropSelectAct.OnBmpPersistSave) CacheService.get("OnBmpSave", true)).onBmpSave(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		}
		click(a, R.id.refer);
		// The first card number is refused by the server as malformed; the second, differing only
		// in its last character, is accepted.
		waitFor(() -> "身份证号格式错误".equals(toast()));
		type(a, R.id.card_edit, "11010519491231002X");
		click(a, R.id.refer);
		waitFor(a::isFinishing);
		assertEquals("实名认证保存成功!", toast());
		assertEquals(1, get(heldUser("小明"), "cfid"));
		java.util.List<?> out = (java.util.List<?>) held("outbox");
		// The outbox's last entry records the cfid, the name, the card number and two i-prefixed
		// numbers.
		assertTrue(String.valueOf(out.get(out.size() - 1)).matches("cfid:\\d+ 王小明 11010519491231002X i\\d+ i\\d+"));
	}

	@Test
	public void accountsAreAddedSwitchedAndLoggedOut() {
		login("xiaoming@videoapp.example");
		ActivityController<UserManageAct> c = Robolectric.buildActivity(UserManageAct.class, new Intent(RuntimeEnvironment.getApplication(), UserManageAct.class)).setup();
		UserManageAct m = c.get();
		click(m, R.id.add_user);
		// The add-user screen is LoginChoiceAct with an add-account title; logging in there adds
		// the account without switching to it.
		LoginChoiceAct add = start(LoginChoiceAct.class, shadowOf(m).getNextStartedActivity());
		assertEquals("添加账号", text(add, R.id.title));
		type(add, R.id.email, "xiaohong@videoapp.example");
		type(add, R.id.password, "123456");
		click(add, R.id.sure);
		waitFor(add::isFinishing);
		assertEquals("小明", CacheService.getLoginUser().nickName);
		// The result intent from that login is handed back to the manage screen as a new intent,
		// which adds the second row.
		c.newIntent(shadowOf(add).getNextStartedActivity());
		ListView list = m.getListView();
		assertEquals(2 + list.getHeaderViewsCount() + list.getFooterViewsCount(), list.getCount());
		list.performItemClick(null, list.getHeaderViewsCount() + 2, 2); // the add-user footer row, outside its button
		assertFalse(m.isFinishing());
		// Row 1 switches the login to the second account and closes the screen.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
		waitFor(m::isFinishing);
		assertEquals("账号切换成功！", toast());
		assertEquals("小红", CacheService.getLoginUser().nickName);
		c.pause().stop().destroy();
		// Deleting every account logs out.
		UserManageAct m2 = start(UserManageAct.class);
		click(m2, R.id.submit);
		for (int i = 0; i < 2; i++) {
			// Each pass lays out the list afresh, so getChildAt finds the first row after the
			// previous one was deleted.
			m2.getListView().measure(480, 800);
			m2.getListView().layout(0, 0, 480, 800);
			m2.getListView().getChildAt(m2.getListView().getHeaderViewsCount()).findViewById(R.id.btn_del).performClick();
		}
		// With both accounts deleted, the user is logged out, the saved password is cleared and
		// LoginChoiceAct opens.
		assertFalse(CacheService.logined());
		assertEquals(null, Prefers.getPrefers().getLoginAccount()[1]);
		assertEquals(LoginChoiceAct.class.getName(), shadowOf(m2).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void officialAccountIsFollowedOnlyWhenBound() {
		login("xiaoming@videoapp.example");
		// Binds account id 25 with an open id; id 22 stays unbound.
		new UserService().addBindingAccount(account(25), "OAth*User", "qq-token", "qq-open");
		AccountFollowAct a = start(AccountFollowAct.class);
		ListView list = a.getListView();
		waitFor(() -> list.getAdapter().getCount() > 2);
		int qq = -1, sina = -1;
		// Finds both rows by account id, since the list's order is not assumed.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof SyncAccount && ((SyncAccount) item).accoutId == 25) qq = i;
			if (item instanceof SyncAccount && ((SyncAccount) item).accoutId == 22) sina = i;
		}
		list.performItemClick(null, sina, sina);
		assertEquals("需要绑定后才可关注", toast());
		// An unbound account refuses to follow and sends the user to AccountManageAct.
		assertEquals(AccountManageAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(null, qq, qq);
		waitFor(() -> "关注成功".equals(toast()));
		// The follow is recorded with the account id and the open id.
		assertTrue(((java.util.List<?>) held("outbox")).contains("follow-official:25:qq-open"));
	}

	@Test
	public void sharedVideoOpensThePublishScreen() throws Exception {
		login("xiaoming@videoapp.example");
		File small = new File(Environment.getExternalStorageDirectory(), "small.mp4"), video = new File(Environment.getExternalStorageDirectory(), "trip.mp4");
		Files.write(small.toPath(), new byte[100]);
		Files.write(video.toPath(), new byte[4096]);
		// The 100-byte file makes the screen close at once, while the 4096-byte one opens
		// PublishAct.
		assertTrue(start(ShareDirectAct.class, new Intent().putExtra("MediaPath", small.getPath())).isFinishing());
		ShareDirectAct a = start(ShareDirectAct.class, new Intent().putExtra("MediaPath", video.getPath()));
		assertFalse(a.isFinishing());
		assertEquals(com.bravatro.weibo.blog.PublishAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The shared path is handed on as the cached LocalVideo's storePath.
		assertEquals(video.getPath(), ((ModelVideo) CacheService.get("LocalVideo", false)).storePath);
	}

	@Test
	public void blogLinkOpensTheBlog() {
		ShareBlogDetailAct a = start(ShareBlogDetailAct.class, new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.videoapp.example/10015")));
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(com.bravatro.weibo.blog.BlogDetailAct.class.getName(), next.getComponent().getClassName());
		// The link's last path segment becomes the BlogId extra as a long.
		assertEquals(10015L, next.getLongExtra("BlogId", 0));
	}

	/** A gallery app's provider as the share sheet hands it over: the shared item's file in its "_data" column. */
	public static class Gallery extends android.content.ContentProvider {
		/**
		 * Only query is used; the other methods accept nothing and report no change.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return "video/mp4"; }
		@Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
		@Override
		public android.database.Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			android.database.MatrixCursor c = new android.database.MatrixCursor(new String[] { "_data" });
			// Maps the URI's last segment to a file of that name in external storage, ignoring
			// projection, selection and sort.
			c.addRow(new Object[] { new File(Environment.getExternalStorageDirectory(), uri.getLastPathSegment()).getPath() });
			return c;
		}
	}

	@Test
	public void videoSharedFromAGalleryOpensTheEffectsScreen() throws Exception {
		login("xiaoming@videoapp.example");
		// Registers Gallery under the authority the shared URI names, so resolving its stream
		// reaches query.
		Robolectric.setupContentProvider(Gallery.class, "gallery.example");
		File video = new File(Environment.getExternalStorageDirectory(), "party.mp4");
		Files.write(video.toPath(), new byte[4096]);
		Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.parse("content://gallery.example/party.mp4"));
		ShareLoginAct a = start(ShareLoginAct.class, share);
		// Resolving the _data column gives the real file, which opens CameraEffectAct and is
		// cached as LocalVideo.
		assertEquals(CameraEffectAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(video.getPath(), ((ModelVideo) CacheService.get("LocalVideo", false)).storePath);
	}
}
