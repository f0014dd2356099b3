package com.bravatro.weibo;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.DatabaseHelper;
import com.bravatro.weibo.store.LoginUser;
import com.quatanix.Screens;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import stubs.weibo.WeiboServer;

/** Shared by the weibo client's tests: the server stand-in, a log-in through the client's own code, its dialogs; waiting and finding come from Screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class WeiboTestBase extends Screens {
	protected WeiboServer server;

	@Before
	public void startServer() throws Exception {
		server = WeiboServer.start(0).useAsProxy();
		DatabaseHelper.getInstance().close();
		Prefers.getPrefers().free();
		CacheService.getService().resetUser();
		CacheService.getService().clearSession(); // what a screen handed the next one (a started screen a test never built keeps it)
	}

	@After
	public void stopServer() {
		CheckService.getThis().stopService(); // the timer a log-in starts; left running, it posts its pop-ups into the next tests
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

	/** What the stand-in holds: a field of its api, a collection copied under the api's lock (its handlers change it on their own threads). */
	protected Object held(String field) {
		synchronized (server.api) {
			Object v = get(server.api, field);
			return v instanceof java.util.Map ? new java.util.LinkedHashMap<>((java.util.Map<?, ?>) v) : v instanceof java.util.Collection ? new java.util.ArrayList<>((java.util.Collection<?>) v) : v;
		}
	}

	/** The stand-in's record of a user, by nick, email or phone. */
	protected Object heldUser(String name) {
		try {
			java.lang.reflect.Method m = server.api.getClass().getDeclaredMethod("byName", String.class);
			m.setAccessible(true);
			synchronized (server.api) { return m.invoke(server.api, name); }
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
	protected static LoginUser login(String email) {
		LoginUser u = new UserService().login(email, "123456");
		CacheService.getService().cacheUser(u);
		assertTrue(CacheService.logined());
		return u;
	}

	protected static <T extends Activity> T start(Class<T> c, Intent i) {
		return Robolectric.buildActivity(c, i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> c) {
		return start(c, new Intent());
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** Taps a button of the last alert dialog showing the text. */
	protected static void dialogButton(String has, int which) {
		((android.app.AlertDialog) dialogWith(d -> d instanceof android.app.AlertDialog && texts(d.getWindow().getDecorView()).contains(has))).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Taps a view of the last dialog showing the text (the client's own dialogs, e.g. AlertDlg2's ok). */
	protected static void dialogClick(String has, int id) {
		dialogWith(d -> d.findViewById(id) != null && texts(d.getWindow().getDecorView()).contains(has)).findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Picks the entry of the list or grid dialog shown last that offers it (the client's background checks may pop up their own dialogs, e.g. a finished task). */
	protected static void dialogItem(String entry) {
		AbsListView l = find(dialogWith(d -> indexOf(find(d.getWindow().getDecorView(), AbsListView.class), entry) >= 0).getWindow().getDecorView(), AbsListView.class);
		int i = indexOf(l, entry);
		l.performItemClick(l.getAdapter().getView(i, null, l), i, l.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}

	static int indexOf(AbsListView l, String entry) {
		for (int i = 0; l != null && l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
			if (("\n" + texts(l.getAdapter().getView(i, null, l))).contains("\n" + entry + "\n")) return i;
		return -1;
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
