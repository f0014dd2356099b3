/*
 * Tests each message screen the way the messages tab opens it. Every test logs in, and group()
 * stores the chosen message group in the cache under MsgGroup before the screen starts, because
 * the screens read their group from there. Some tests create data first through UserService: a
 * friend request, a letter or a notice. Others rely on seeded comments, likes and mentions. After
 * a click the tests check the screen's rows, the next started intent, or the server's held
 * collections.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.info.CommentMeAct;
import com.bravatro.weibo.info.FriendRequestAct;
import com.bravatro.weibo.info.InfoAct;
import com.bravatro.weibo.info.LetterAct;
import com.bravatro.weibo.info.MsgAtmeAct;
import com.bravatro.weibo.info.MsgDynamicAct;
import com.bravatro.weibo.info.MsgLikeAct;
import com.bravatro.weibo.info.NoticesAct;
import com.bravatro.weibo.info.UserRelatedAct;
import com.bravatro.weibo.model.MsgGroup;
import com.bravatro.weibo.model.Notice;
import com.bravatro.weibo.service.UserService;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.Test;

/** The weibo client's messages (info/*), each started as the messages tab starts it: its group handed over in "MsgGroup". */
public class WeiboMessagesTest extends WeiboTestBase {
	/**
	 * Maps a seeded nickname to the user id the server holds for it.
	 */
	long id(String nick) { return (Long) get(heldUser(nick), "id"); }

	/** The message group of the type, as the messages tab lists it, handed to the screen it opens. */
	static MsgGroup group(int type) {
		// Scans the first page of groups and caches only the first one of the type. When none
		// matches, nothing is cached and null comes back, so it must run before start().
		for (MsgGroup g : new UserService().getMsgGroups(0, true))
			if (g.type == type) {
				CacheService.set("MsgGroup", g);
				return g;
			}
		return null;
	}

	/** Waits for the list to show its first row (after its headers) and returns that row's position. */
	static int firstRow(ListView list) {
		int first = list.getHeaderViewsCount();
		// A count above headers plus footers means at least one data row; with one header and one
		// footer, the count must reach 3.
		waitFor(() -> list.getAdapter().getCount() > first + list.getFooterViewsCount());
		return first;
	}

	@Test
	public void commentsOnMyVideosAreListedAndDeleted() {
		login("xiaoming@videoapp.example");
		// The comments group counts the one seeded comment on this account's video.
		assertEquals(1, group(1).count);
		CommentMeAct a = start(CommentMeAct.class);
		ListView list = a.getListView();
		int first = firstRow(list);
		assertEquals("小红", text(row(list, first), R.id.nick));
		assertEquals("好萌啊！", text(row(list, first), R.id.des));
		list.performItemClick(row(list, first), first, 0);
		dialogItem("删除评论");
		// The count falling back to headers plus footers means the only comment row is gone; the
		// server's comment map must be emptied too.
		waitFor(() -> list.getAdapter().getCount() == first + list.getFooterViewsCount());
		assertTrue(((java.util.Map<?, ?>) held("comments")).isEmpty());
	}

	@Test
	public void mentionsOpenTheVideo() {
		login("xiaohong@videoapp.example");
		group(24);
		MsgAtmeAct a = start(MsgAtmeAct.class);
		ListView list = a.getListView();
		int first = firstRow(list);
		assertEquals("小明", text(row(list, first), R.id.nick));
		assertTrue(text(row(list, first), R.id.des).contains("今天的#萌宠#太可爱了"));
		list.performItemClick(row(list, first), first, 0);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(com.bravatro.weibo.blog.BlogDetailAct.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the referred video's id as its BlogId extra.
		assertEquals(((com.bravatro.weibo.model.VBlogRefer) list.getItemAtPosition(first)).vid, detail.getLongExtra("BlogId", 0));
	}

	@Test
	public void likesListTheirUsersWhoAreFollowedFromThere() {
		login("xiaoming@videoapp.example");
		group(23);
		MsgLikeAct a = start(MsgLikeAct.class);
		ListView list = a.getListView();
		int first = firstRow(list);
		assertEquals("最近1人喜欢了本视频 ", text(row(list, first), R.id.title));
		// layout_into opens the list of users who liked the video; their op button follows them,
		// and the server's follow set confirms it.
		row(list, first).findViewById(R.id.layout_into).performClick();
		UserRelatedAct related = start(UserRelatedAct.class, shadowOf(a).getNextStartedActivity());
		assertEquals("喜欢本视频的用户", text(related, R.id.title));
		ListView users = related.getListView();
		int u = firstRow(users);
		assertEquals("阿强", text(row(users, u), R.id.nick_name));
		row(users, u).findViewById(R.id.button_op).performClick();
		waitFor(() -> ((Set<?>) get(heldUser("小明"), "follows")).contains(id("阿强")));
	}

	@Test
	public void dynamicsShowWhatFollowedUsersDid() {
		login("xiaoming@videoapp.example");
		group(21);
		MsgDynamicAct a = start(MsgDynamicAct.class);
		ListView list = a.getListView();
		int first = firstRow(list);
		// The trailing spaces are part of the text exactly as the row renders it.
		assertEquals("小红  ", text(row(list, first), R.id.nick));
		// Any run of non-word characters may surround the count, so the check holds however the
		// row spaces its words.
		assertTrue(text(row(list, first), R.id.title).matches("最近评论了\\W*1\\W*个视频\\W*"));
		row(list, first).findViewById(R.id.layout_into).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(id("小红"), next.getLongExtra("Uid", 0));
		assertEquals("小红的评论", next.getStringExtra("Title"));
	}

	@Test
	public void letterIsSentAndReadInTheConversation() {
		login("xiaoming@videoapp.example");
		LetterAct a = start(LetterAct.class, new Intent().putExtra("Uid", id("阿强")).putExtra("Nick", "阿强"));
		assertEquals("阿强", text(a, R.id.title));
		type(a, R.id.content, "周末一起拍视频？");
		click(a, R.id.send);
		// The input field is cleared once the send completes, which is what the poll waits for
		// before reading the server's letters.
		waitFor(() -> text(a, R.id.content).isEmpty());
		assertEquals("周末一起拍视频？", get(((List<?>) held("letters")).get(0), "text"));
		login("aqiang@videoapp.example");
		MsgGroup g = null;
		// Group type 5 holds the letters. The recipient's group is cached under LetterGroup, which
		// a LetterAct started without extras reads.
		for (MsgGroup m : new UserService().getMsgGroups(0, true))
			if (m.type == 5) g = m;
		assertEquals("小明", g.nickName);
		CacheService.set("LetterGroup", g);
		LetterAct b = start(LetterAct.class);
		ListView list = b.getListView();
		int first = firstRow(list);
		assertEquals("周末一起拍视频？", text(row(list, first), R.id.info));
	}

	@Test
	public void friendRequestIsAccepted() {
		login("xiaohong@videoapp.example");
		new UserService().friendRequest(id("小明"), "做个朋友吧");
		login("xiaoming@videoapp.example");
		// The friend-request group counts the single request just sent.
		assertEquals(1, group(8).count);
		FriendRequestAct a = start(FriendRequestAct.class);
		ListView list = a.getListView();
		int first = firstRow(list);
		assertEquals("做个朋友吧", text(row(list, first), R.id.info_main));
		list.performItemClick(row(list, first), first, 0);
		dialogItem("添加为好友");
		waitFor(() -> "已添加Ta为好友".equals(toast()));
		assertTrue(((Set<?>) get(heldUser("小明"), "friends")).contains(id("小红")));
		// Accepting adds the friend on the server and empties its pending request list.
		assertTrue(((List<?>) held("reqs")).isEmpty());
	}

	@Test
	public void noticesAreListedAndDeleted() {
		login("xiaohong@videoapp.example");
		new UserService().friendRequest(id("小明"), "你好");
		login("xiaoming@videoapp.example");
		group(20);
		NoticesAct a = start(NoticesAct.class);
		ListView list = a.getListView();
		int first = firstRow(list);
		while (!"小红请求加你为好友：你好".equals(text(row(list, first), R.id.info_main))) first++;
		int request = first;
		list.performItemClick(row(list, request), request, 0);
		dialogItem("删除");
		waitFor(() -> ((Collection<?>) held("notices")).stream().noneMatch(n -> String.valueOf(get(n, "text")).contains("请求加你为好友")));
		// After deletion the row at that position must be something other than a Notice of type 1.
		waitFor(() -> !(list.getItemAtPosition(request) instanceof Notice) || ((Notice) list.getItemAtPosition(request)).type != 1);
	}

	@Test
	public void strangerLetterIsReadFromTheMessagesTab() {
		login("aqiang@videoapp.example");
		new UserService().sendLetter("你的视频真有趣", id("小红"), null);
		login("xiaohong@videoapp.example");
		// The sender is not followed, so the letter is expected in the stranger group, type 22.
		assertTrue("a stranger", !((Set<?>) get(heldUser("小红"), "follows")).contains(id("阿强")));
		MainFragmentAct main = org.robolectric.Robolectric.buildActivity(MainFragmentAct.class).setup().get();
		click(main, R.id.bar_main_info);
		// The messages tab's fragment is picked out of mFrgs by mIndex, which the tab click sets.
		ListView groups = ((android.support.v4.app.ListFragment) main.mFrgs[main.mIndex]).getListView();
		waitFor(() -> groups.getAdapter().getCount() > groups.getHeaderViewsCount() + groups.getFooterViewsCount());
		int row = groups.getHeaderViewsCount();
		while (((MsgGroup) groups.getItemAtPosition(row)).type != 22) row++;
		assertEquals("陌生人私信", text(row(groups, row), R.id.name));
		assertEquals("1", text(row(groups, row), R.id.count));
		groups.performItemClick(row(groups, row), row, 0);
		// Opening the group zeroes its unread count locally straight away.
		assertEquals(0, ((MsgGroup) groups.getItemAtPosition(row)).count);
		InfoAct a = start(InfoAct.class, shadowOf(main).getNextStartedActivity());
		ListView list = a.getListView();
		int first = firstRow(list);
		// The sender's row shows its unread count in brackets after the nickname.
		assertEquals("阿强 [1]", text(row(list, first), R.id.nick_name));
		list.performItemClick(row(list, first), first, 0);
		LetterAct letters = start(LetterAct.class, shadowOf(a).getNextStartedActivity());
		assertEquals("阿强", text(letters, R.id.title));
		ListView talk = letters.getListView();
		assertEquals("你的视频真有趣", text(row(talk, firstRow(talk)), R.id.info));

		waitFor(() -> ((Map<?, ?>) get(heldUser("小红"), "read")).containsKey(5)); // the letters tab's read mark
		// A new main screen reloads the groups from the server, so a zero count here shows that
		// the read mark stored on the server took effect. The lambda returns false until the
		// type-22 group is listed.
		MainFragmentAct again = org.robolectric.Robolectric.buildActivity(MainFragmentAct.class).setup().get();
		click(again, R.id.bar_main_info);
		ListView reloaded = ((android.support.v4.app.ListFragment) again.mFrgs[again.mIndex]).getListView();
		waitFor(() -> {
			for (int i = 0; i < reloaded.getAdapter().getCount(); i++)
				if (reloaded.getItemAtPosition(i) instanceof MsgGroup && ((MsgGroup) reloaded.getItemAtPosition(i)).type == 22)
					return ((MsgGroup) reloaded.getItemAtPosition(i)).count == 0;
			return false;
		});
	}
}
