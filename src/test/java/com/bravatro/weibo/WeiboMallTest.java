/*
 * Exercises the mall screens against the test server: the task centre's sign-in, badge removal,
 * the medal grid and the automatic friend-card purchase. Robolectric's web view loads nothing, so
 * the sign-in page is fetched by hand, and the task centre is paused and resumed so it reloads the
 * task status. Server-side records are read back through heldUser and get. The bill is copied
 * under the server's api lock because other threads may append to it meanwhile.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import com.bravatro.weibo.info.FriendRequestAct;
import com.bravatro.weibo.mall.BadgeActivity;
import com.bravatro.weibo.mall.MedalActivity;
import com.bravatro.weibo.mall.TaskCenterActivity;
import com.bravatro.weibo.mall.VTask;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VMallService;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The weibo client's mall: the task centre with its sign-in, badges, medals and the buy counter. */
public class WeiboMallTest extends WeiboTestBase {
	/**
	 * Maps a seeded nickname to the user id the server holds for it.
	 */
	long id(String nick) { return (Long) get(heldUser(nick), "id"); }

	@Test
	public void taskCentreListsTheTasksAndSignsIn() throws Exception {
		login("xiaoming@videoapp.example");
		ActivityController<TaskCenterActivity> c = Robolectric.buildActivity(TaskCenterActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TaskCenterActivity.class)).setup();
		TaskCenterActivity a = c.get();
		ListView list = a.getListView();
		// Task rows come after the header views, so the first task sits at the header count, not
		// at 0.
		int first = list.getHeaderViewsCount();
		waitFor(() -> list.getItemAtPosition(first) instanceof VTask);
		assertEquals("每日签到", text(row(list, first), R.id.title));
		assertEquals("未完成", text(row(list, first), R.id.status));
		list.performItemClick(row(list, first), first, 0);
		Intent sign = shadowOf(a).getNextStartedActivity();
		String url = sign.getStringExtra("Url");
		// The URL doubles as the assertion message, so a failure shows what was actually built.
		assertTrue(url, url.startsWith("http://mall.example/sign?&user_tocken="));
		// The sign-in page, as the web screen loads it (Robolectric's WebView fetches nothing).
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		page.getInputStream().close();
		// Pausing and resuming makes the screen fetch its tasks again; the poll waits until the
		// daily sign-in row reads completed.
		c.pause().resume();
		waitFor(() -> "已完成".equals(text(row(list, first), R.id.status)));
		// The second tab lists a different set of tasks, whose first one this account has already
		// done.
		click(a, R.id.tab1);
		assertEquals("发布第一个视频", text(row(list, first), R.id.title));
		assertEquals("已完成", text(row(list, first), R.id.status));
	}

	/** The badge cells the screen laid out. */
	static List<View> cells(View v, List<View> out) {
		// A badge cell is collected without searching inside it; other groups are searched child
		// by child in layout order, so index 0 is the first cell laid out.
		if (v.getId() == R.id.layout_badge_drag) out.add(v);
		else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cells(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	@Test
	public void badgesAreShownAndOneIsRemoved() {
		login("xiaoming@videoapp.example");
		// Two badges are chosen on the server first, so the screen must lay out exactly two cells.
		new VMallService().setBadges(new String[] { "publish", "follow" });
		BadgeActivity a = start(BadgeActivity.class);
		View root = a.findViewById(R.id.layout_root);
		waitFor(() -> cells(root, new ArrayList<>()).size() == 2);
		List<View> cells = cells(root, new ArrayList<>());
		// The first click selects the cell and exposes its delete control; the confirmation dialog
		// is then accepted.
		cells.get(0).performClick();
		cells.get(0).findViewById(R.id.square_edit_del).performClick();
		dialogClick("确认删除勋章?", R.id.ok);
		waitFor(() -> !((Set<?>) get(heldUser("小明"), "chosen")).contains("publish"));
		assertEquals(1, cells(root, new ArrayList<>()).size());
	}

	@Test
	public void medalsAreShown() {
		// Needs no login; the grid holds four medals, the first named as checked.
		GridView grid = start(MedalActivity.class).findViewById(R.id.grid);
		assertEquals(4, grid.getCount());
		assertEquals("超级宝贝", ((com.bravatro.weibo.mall.Badge) grid.getItemAtPosition(0)).name);
	}

	@Test
	public void friendCardIsBoughtWhenTheFriendListIsFull() {
		login("xiaohong@videoapp.example");
		new UserService().friendRequest(id("小明"), "加好友");
		Set<Long> friends = (Set<Long>) get(heldUser("小明"), "friends");
		// Fifty negative ids fill the friend set to its limit without creating real users.
		for (long i = 1; i <= 50; i++) friends.add(-i);
		login("xiaoming@videoapp.example");
		FriendRequestAct a = start(FriendRequestAct.class);
		ListView list = a.getListView();
		int first = list.getHeaderViewsCount();
		waitFor(() -> list.getAdapter().getCount() > first + list.getFooterViewsCount());
		list.performItemClick(row(list, first), first, 0);
		dialogItem("添加为好友");
		waitFor(() -> dialogWith(d -> texts(d.getWindow().getDecorView()).contains("你的好友数量已到上限")) != null);
		dialogClick("你的好友数量已到上限", R.id.ok);
		waitFor(() -> friends.contains(id("小红")));
		// The charge is read from the bill: the events poll may pay task rewards at any time.
		List<String> bill;
		// The copy is taken under the api lock so the stream below cannot race with an append.
		synchronized (server.api) { bill = new ArrayList<>((List<String>) get(heldUser("小明"), "bill")); }
		// Expects a bill line that ends with a card purchase charging 10.
		assertTrue(bill.toString(), bill.stream().anyMatch(b -> b.matches(".* 购买card:\\S+ -10")));
		waitFor(() -> dialogWith(d -> texts(d.getWindow().getDecorView()).contains("自动购买好友卡1张")) != null);
	}
}
