/*
 * Exercises the settings screens: the menu, client options kept in Prefers, privacy and reward
 * texts saved on the server, task hints, the skin switch, feedback and a video report. Server-side
 * outcomes are read from held test data (heldUser, held("logs")). Local outcomes are read from
 * Prefers and from a fresh start of the same screen, which shows a choice outlives its activity.
 * Rows are addressed by position, offset by the list's header count where the screen has headers,
 * so a reordered menu changes the indexes used here.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.set.ClientSetAct;
import com.bravatro.weibo.set.PrivateSetAct;
import com.bravatro.weibo.set.RewardSetAct;
import com.bravatro.weibo.set.SetListAct;
import com.bravatro.weibo.set.TaskIndiSetAct;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

/** The weibo client's settings: each one kept (on the phone or on the server), the skin, feedback and a report. */
public class WeiboSettingsTest extends WeiboTestBase {

	@Test
	public void settingsMenuClearsTheCacheAndFindsANewVersion() {
		login("xiaoming@videoapp.example");
		SetListAct a = start(SetListAct.class);
		ListView list = a.getListView();
		// Adapter row n sits at list position first + n; performItemClick gets that position and n
		// as the id.
		int first = list.getHeaderViewsCount();
		assertEquals("参数", text(row(list, first + 3), R.id.name));
		list.performItemClick(row(list, first + 3), first + 3, 3);
		assertEquals(ClientSetAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		list.performItemClick(row(list, first + 6), first + 6, 6);
		// Clearing the cache needs the confirm dialog's ok button first.
		dialogClick("确认 需要清除缓存吗?", R.id.ok);
		waitFor(() -> "已成功清除缓存！".equals(toast()));
		list.performItemClick(row(list, first + 7), first + 7, 7);
		// Searches the view tree of any shown dialog until one holds the new-version prompt.
		waitFor(() -> dialogWith(d -> texts(d.getWindow().getDecorView()).contains("发现新版本V5.1.0，是否下载？")) != null);
	}

	@Test
	public void clientSettingsAreKept() {
		// No login is needed: these options are local and live only in Prefers.
		ClientSetAct a = start(ClientSetAct.class);
		ListView list = a.getListView();
		assertTrue(row(list, 0).findViewById(R.id.check).isSelected());
		// Toggles row 0 off, stored as PushVideoON 0; the 1 passed to getValue is only the default
		// for an absent key.
		list.performItemClick(row(list, 0), 0, 0);
		list.performItemClick(row(list, 3), 3, 3);
		// Entry 3 of the dialog is stored as CheckInterval 10 and shown as "10分钟" when the screen
		// opens again.
		clickMenu(3); // the single-choice dialog the row opens
		assertEquals(0, Prefers.getPrefers().getValue("PushVideoON", 1));
		assertEquals(10, Prefers.getPrefers().getValue("CheckInterval", 5));
		// A new activity reads the stored values back, so these asserts check persistence rather
		// than the old view state.
		ListView again = start(ClientSetAct.class).getListView();
		assertFalse(row(again, 0).findViewById(R.id.check).isSelected());
		assertEquals("10分钟", text(row(again, 3), R.id.sel_value));
	}

	@Test
	public void privacyIsSavedOnTheServer() {
		login("xiaoming@videoapp.example");
		PrivateSetAct a = start(PrivateSetAct.class);
		ListView list = a.getListView();
		// The adapter is set only after the settings load, so rows are read once it exists.
		waitFor(() -> list.getAdapter() != null);
		assertEquals("所有人", text(row(list, 0), R.id.sel_value));
		list.performItemClick(row(list, 0), 0, 0);
		clickMenu(2);
		// The privacy change reaches the server after leaving the screen, so the held value is
		// polled; lockMessage staying "all" shows only the edited key changed.
		click(a, R.id.back);
		Map<?, ?> priv = (Map<?, ?>) get(heldUser("小明"), "priv");
		waitFor(() -> "friend".equals(priv.get("lockBlogComment")));
		assertEquals("all", priv.get("lockMessage"));
		ListView again = start(PrivateSetAct.class).getListView();
		waitFor(() -> again.getAdapter() != null);
		assertEquals("我的好友", text(row(again, 0), R.id.sel_value));
	}

	@Test
	public void rewardTextsAreWrittenAndSaved() {
		login("xiaoming@videoapp.example");
		RewardSetAct a = start(RewardSetAct.class);
		ListView list = a.getListView();
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(row(list, 0), 0, 0);
		// The intent the reward screen started is started here, so the write screen edits that
		// row's text.
		WritePublishAct w = start(WritePublishAct.class, shadowOf(a).getNextStartedActivity());
		type(w, R.id.content, "谢谢你的赞赏！");
		click(w, R.id.submit);
		// The row shows the new text right after submit; the server value below is only checked
		// after going back.
		assertEquals("谢谢你的赞赏！", text(row(list, 0), R.id.des));
		click(a, R.id.back);
		// Row 0 is saved as rewardNotice; the next test shows row 1 is saved as rewardDoc.
		waitFor(() -> "谢谢你的赞赏！".equals(get(heldUser("小明"), "rewardNotice")));
	}

	@Test
	public void rewardTextsAreSavedOnTheBackKey() {
		login("xiaoming@videoapp.example");
		RewardSetAct a = start(RewardSetAct.class);
		ListView list = a.getListView();
		waitFor(() -> list.getAdapter() != null);
		list.performItemClick(row(list, 1), 1, 1);
		WritePublishAct w = start(WritePublishAct.class, shadowOf(a).getNextStartedActivity());
		type(w, R.id.content, "喜欢就赞赏一下");
		click(w, R.id.submit);
		// The back key saves the texts too, like the back button in the test above.
		a.onBackPressed();
		waitFor(() -> "喜欢就赞赏一下".equals(get(heldUser("小明"), "rewardDoc")));
	}

	@Test
	public void taskHintSettingsAreKept() {
		TaskIndiSetAct a = start(TaskIndiSetAct.class);
		ListView list = a.getListView();
		list.performItemClick(row(list, 1), 1, 1);
		// Row 1 toggles key 103TC to 0, and a fresh screen shows it unchecked.
		assertEquals(0, Prefers.getPrefers().getValue("103TC", 1));
		assertFalse(row(start(TaskIndiSetAct.class).getListView(), 1).findViewById(R.id.check).isSelected());
	}

	@Test
	public void skinIsSwitchedAndKept() {
		// The default Locale is restored in finally whatever happens, so later tests start with
		// the same locale.
		Locale before = Locale.getDefault();
		try {
			ThemeSkinAct a = start(ThemeSkinAct.class);
			ListView list = a.getListView();
			// The black skin is adapter row 2, shifted by the headers above it.
			int black = list.getHeaderViewsCount() + 2;
			assertEquals("简约黑色", text(row(list, black), R.id.title));
			list.performItemClick(row(list, black), black, 2);
			// Picking a skin finishes the screen; the intent it started reopens it with the black
			// row checked.
			assertTrue(a.isFinishing());
			ThemeSkinAct b = start(ThemeSkinAct.class, shadowOf(a).getNextStartedActivity());
			assertEquals(View.VISIBLE, row(b.getListView(), black).findViewById(R.id.check).getVisibility());
			click(b, R.id.back);
			assertTrue(ThemeSkinAct.isBlackTheme());
			assertEquals(MainFragmentAct.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
			// Going back after the switch opens the main screen and kills the process;
			// Robolectric's ShadowProcess only records the kill, so the test keeps running.
			assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void feedbackIsSent() {
		login("xiaoming@videoapp.example");
		InfoFeedbackAct a = start(InfoFeedbackAct.class);
		type(a, R.id.content, "希望增加夜间模式");
		click(a, R.id.submit);
		waitFor(a::isFinishing);
		assertEquals("反馈已发送,感谢您对Vlook的支持!", toast());
		// The feedback reaches the server as a log entry holding both "userAdvise" and the typed
		// text.
		assertTrue(((List<?>) held("logs")).stream().anyMatch(l -> String.valueOf(l).contains("userAdvise") && String.valueOf(l).contains("希望增加夜间模式")));
	}

	@Test
	public void videoIsReportedWithAReason() {
		login("xiaohong@videoapp.example");
		// Takes the first key of the held blogs, so at least one blog must exist there.
		long blog = (Long) ((Map<?, ?>) held("blogs")).keySet().iterator().next();
		ReportAct a = start(ReportAct.class, new Intent().putExtra("VBlogId", blog).putExtra("Title", "举报@小明 的视频").putExtra("Content", "@小明:今天的#萌宠#"));
		assertEquals("举报视频", text(a, R.id.title));
		click(a, R.id.submit);
		// Submitting without a reason is refused with a toast and nothing is sent.
		assertEquals("您还没有选择举报原因", toast());
		((android.view.ViewGroup) ((android.view.ViewGroup) a.findViewById(R.id.layout_group)).getChildAt(0)).getChildAt(0).performClick();
		// The first reason, clicked just above, is the first child of the first group; the log
		// entry starts with the blog id and ends with that reason and a semicolon.
		click(a, R.id.submit);
		waitFor(a::isFinishing);
		assertEquals("举报信息已发送", toast());
		assertTrue(((List<?>) held("logs")).stream().anyMatch(l -> String.valueOf(l).startsWith("reportVideo:" + blog) && String.valueOf(l).endsWith("垃圾广告;")));
	}
}
