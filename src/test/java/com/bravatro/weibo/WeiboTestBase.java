package com.bravatro.weibo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.DatabaseHelper;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.weibo.WeiboServer;

/** Shared by the weibo screen tests: the server stand-in, a log-in through the client's own code, waiting for its tasks. */
@RunWith(RobolectricTestRunner.class)
public abstract class WeiboTestBase {
	protected WeiboServer server;

	@Before
	public void startServer() throws Exception {
		server = WeiboServer.start(0).useAsProxy();
		DatabaseHelper.getInstance().close();
		Prefers.getPrefers().free();
		CacheService.getService().resetUser();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Logs in as a visitor, as InitialAct does when no account is saved. */
	protected static void visitor() {
		CacheService.getService().cacheUser(new UserService().login(new String[] { "Visitor*User", "no", null, null }));
	}

	/** The open platform accounts as the client loads them from the server (SyncAccountService). */
	protected static SyncAccount account(int id) {
		SyncAccountService.getService().loadSyncAcc(false);
		for (SyncAccount a : SyncAccountService.getService().getAccounts())
			if (a.accoutId == id) return a;
		return null;
	}

	/** What the stand-in holds: a field of its api, or of one of its records. */
	protected Object held(String field) { return get(server.api, field); }

	/** The stand-in's record of a user, by nick, email or phone. */
	protected Object heldUser(String name) {
		try {
			java.lang.reflect.Method m = server.api.getClass().getDeclaredMethod("byName", String.class);
			m.setAccessible(true);
			return m.invoke(server.api, name);
		} catch (Exception e) { throw new RuntimeException(e); }
	}

	protected static Object get(Object o, String field) {
		try {
			java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) { throw new RuntimeException(e); }
	}

	/** The last code the stand-in sent by mail or SMS. */
	protected String sentCode() {
		java.util.List<?> out = (java.util.List<?>) held("outbox");
		String last = String.valueOf(out.get(out.size() - 1));
		return last.substring(last.lastIndexOf(' ') + 1);
	}

	/** Logs in as the seed user through UserService.login and caches the session as LoginAct does. */
	protected static void login(String email) {
		CacheService.getService().cacheUser(new UserService().login(email, "123456"));
		assertTrue(CacheService.logined());
	}

	protected static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> c) {
		return start(c, new Intent());
	}

	/** Runs the main looper until the condition holds (the client's tasks run on background threads). */
	protected static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 300; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		ShadowLooper.idleMainLooper();
		assertTrue("timed out", done.getAsBoolean());
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps a button of the dialog shown last. */
	protected static void dialogButton(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a view of the dialog shown last (the client's own dialogs, e.g. AlertDlg2's ok). */
	protected static void dialogClick(int id) {
		dialogClick("", id);
	}

	/** Taps a view of the last dialog showing the text. */
	protected static void dialogClick(String has, int id) {
		dialogWith(d -> d.findViewById(id) != null && texts(d.getWindow().getDecorView()).contains(has)).findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** The dialog shown last that matches (the client's background checks may pop up their own, e.g. a finished task). */
	static android.app.Dialog dialogWith(java.util.function.Predicate<android.app.Dialog> p) {
		java.util.List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i).isShowing() && p.test(shown.get(i))) return shown.get(i);
		return null;
	}

	/** Picks the entry of the list dialog shown last that offers it (AlertDlg2's and AlertDlgSel's lists). */
	protected static void dialogItem(String entry) {
		ListView l = find(dialogWith(d -> indexOf(find(d.getWindow().getDecorView(), ListView.class), entry) >= 0).getWindow().getDecorView(), ListView.class);
		int i = indexOf(l, entry);
		l.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	/** Picks a row of the list dialog shown last. */
	protected static void dialogItem(int position) {
		ListView l = find(dialogWith(d -> find(d.getWindow().getDecorView(), ListView.class) != null).getWindow().getDecorView(), ListView.class);
		l.performItemClick(null, position, position);
		ShadowLooper.idleMainLooper();
	}

	static int indexOf(ListView l, String entry) {
		for (int i = 0; l != null && i < l.getAdapter().getCount(); i++)
			if (("\n" + texts(l.getAdapter().getView(i, null, l))).contains("\n" + entry + "\n")) return i;
		return -1;
	}

	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), c);
				if (t != null) return t;
			}
		return null;
	}

	/** The view of a list's row (headers counted), laid out tall enough to hold every row. */
	protected static View row(ListView l, int position) {
		l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 480, 4000);
		return l.getChildAt(position - l.getFirstVisiblePosition());
	}

	/** The texts a view shows, one a line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	protected static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	protected static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	protected static void click(Activity a, int id) {
		View v = a.findViewById(id);
		v.performClick();
		ShadowLooper.idleMainLooper();
	}
}
