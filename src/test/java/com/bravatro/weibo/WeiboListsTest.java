/*
 * Drives the app's list screens under Robolectric, logged in as a seeded account, and checks which
 * rows appear and which screen each click starts. Each test starts an activity and polls with
 * waitFor until the asynchronous load shows the expected row. It then reads the next started
 * intent, or asks the service layer directly. The two helpers treat every screen here as a
 * ListActivity and find rows by their text, with a negative position meaning the text is not
 * shown. Login and service calls made early in a test shape what the screens started later load.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.service.VBlogService;

import org.junit.Test;

/** The home lists and groups, ads, the more page, topics, categories, favourites, likes, a user's videos, video lists and search. */
public class WeiboListsTest extends WeiboBase {
	/**
	 * The cast throws ClassCastException for any screen that is not a ListActivity, so only list
	 * screens may be passed in.
	 */
	static ListView list(Activity a) { return ((ListActivity) a).getListView(); }
	/**
	 * Lists fill asynchronously, so asserting straight after start would see an empty list; this
	 * blocks until some row shows the text.
	 */
	static void waitRow(Activity a, String text) { waitFor(() -> row(list(a), text) >= 0); }

	@Test
	public void homeListsTheTimelineAndItsGroups() {
		login("xiaoming@videoapp.example");
		HomeAct a = start(HomeAct.class, new Intent());
		waitRow(a, "#搞笑#日常"); // 小红's, whom 小明 follows
		assertTrue(row(list(a), "#生活#随手拍的街景") > 0);
		a.findViewById(R.id.layout_title).performClick();
		Intent pop = shadowOf(a).getNextStartedActivity();
		assertEquals(PopMenuAct.class.getName(), pop.getComponent().getClassName());
		// The pop-up never really runs, so its answer is injected as a RESULT_OK result. Choosing
		// the own-videos group must drop the followed user's video while the account's own video
		// stays.
		shadowOf(a).receiveResult(pop, Activity.RESULT_OK, new Intent().putExtra("Choice", "我的视频"));
		waitFor(() -> row(list(a), "#搞笑#日常") < 0);
		assertTrue(row(list(a), "#生活#随手拍的街景") > 0);
	}

	@Test
	public void adListOpensTheActivityPage() {
		login("xiaoming@videoapp.example");
		AdListAct a = start(AdListAct.class, new Intent());
		waitRow(a, "晒萌宠赢V豆");
		clickRow(list(a), "晒萌宠赢V豆");
		// The ad row hands its web address and topic to the web screen as the Url and Topic
		// extras.
		Intent web = shadowOf(a).getNextStartedActivity();
		assertEquals(WebviewAct.class.getName(), web.getComponent().getClassName());
		assertEquals("http://www.videoapp.example/act", web.getStringExtra("Url"));
		assertEquals("萌宠", web.getStringExtra("Topic"));
	}

	@Test
	public void morePageChecksTheVersionAndOpensFavourites() {
		login("xiaoming@videoapp.example");
		MoreAct a = start(MoreAct.class, new Intent());
		// The favourites screen is started synchronously, so its intent can be read at once; the
		// version check answers later in a dialog, hence the polling.
		a.findViewById(R.id.layout_favs).performClick();
		assertEquals(FavoritesAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		a.findViewById(R.id.layout_version).performClick();
		waitFor(() -> dialogWith(d -> texts(d.getWindow().getDecorView()).contains("发现新版本V5.1.0")) != null);
	}

	@Test
	public void topicListsItsVideos() {
		login("xiaoming@videoapp.example");
		TopicAct a = start(TopicAct.class, new Intent());
		waitRow(a, "#萌宠#");
		clickRow(list(a), "#萌宠#");
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("#萌宠#", i.getStringExtra("Title"));
		// Robolectric only records started activities, so the captured intent is started by hand
		// to check the topic's video list.
		PublicVideosAct p = start(PublicVideosAct.class, i);
		waitFor(() -> texts(p.getWindow().getDecorView()).contains("今天的#萌宠#太可爱了"));
		assertFalse(texts(p.getWindow().getDecorView()).contains("#搞笑#日常"));
	}

	@Test
	public void categoryAndRankListTheirVideos() {
		login("xiaoming@videoapp.example");
		// The Type extra makes this a channel list; the second screen below gets no Type and lists
		// the ranks instead.
		CategoryAct a = start(CategoryAct.class, new Intent().putExtra("Type", CategoryAct.CAT_TYPE_CAT).putExtra("Title", "频道"));
		waitRow(a, "萌宠");
		clickRow(list(a), "萌宠");
		PublicVideosAct p = start(PublicVideosAct.class, shadowOf(a).getNextStartedActivity());
		waitFor(() -> texts(p.getWindow().getDecorView()).contains("今天的#萌宠#太可爱了"));
		CategoryAct r = start(CategoryAct.class, new Intent().putExtra("Title", "排行榜"));
		waitRow(r, "喜欢排行");
		clickRow(list(r), "喜欢排行");
		Intent i = shadowOf(r).getNextStartedActivity();
		// The 喜欢排行 row passes VideoType 1 on to the public video list.
		assertEquals(1, i.getIntExtra("VideoType", -1));
		PublicVideosAct q = start(PublicVideosAct.class, i);
		waitFor(() -> texts(q.getWindow().getDecorView()).contains("今天的#萌宠#太可爱了"));
	}

	@Test
	public void favouritesListAndCancel() {
		login("xiaoming@videoapp.example");
		// The favourite is added through the service before the screen opens, so the list must
		// show it on its first load.
		assertTrue(new VBlogService().favoriteBlog(blog("#搞笑#日常").vId));
		FavoritesAct a = start(FavoritesAct.class, new Intent());
		waitRow(a, "#搞笑#日常");
		int i = row(list(a), "#搞笑#日常");
		// The long click goes straight to the activity's listener with a freshly built row view.
		// The context dialog's cancel item then removes the favourite, and the service query below
		// checks the server side as well as the adapter.
		a.onItemLongClick(list(a), list(a).getAdapter().getView(i, null, list(a)), i, 0);
		dialogItem("取消收藏");
		waitFor(() -> row(list(a), "#搞笑#日常") < 0);
		assertTrue(new VBlogService().getFavorites(0, true).isEmpty());
	}

	@Test
	public void likesListAndCancel() {
		login("aqiang@videoapp.example"); // the seed's 阿强 likes 小明's #萌宠# video
		LikesAct a = start(LikesAct.class, new Intent());
		waitRow(a, "今天的#萌宠#太可爱了");
		int i = row(list(a), "今天的#萌宠#太可爱了");
		a.onItemLongClick(list(a), list(a).getAdapter().getView(i, null, list(a)), i, 0);
		dialogItem("取消喜欢");
		waitFor(() -> row(list(a), "今天的#萌宠#太可爱了") < 0);
		assertTrue(new VBlogService().getLikes(0, true).isEmpty());
	}

	@Test
	public void aUsersLikedVideosAndVideoList() {
		login("aqiang@videoapp.example");
		// This login only fetches the uid; the second login makes the screen show another user's
		// liked videos, selected by VideoType 0.
		long aqiang = CacheService.getUid();
		login("xiaohong@videoapp.example");
		UserVideosAct a = start(UserVideosAct.class, new Intent().putExtra("Uid", aqiang).putExtra("VideoType", 0).putExtra("Title", "Ta喜欢的视频..."));
		waitRow(a, "今天的#萌宠#太可爱了");
		clickRow(list(a), "今天的#萌宠#太可爱了");
		assertEquals(com.bravatro.weibo.blog.BlogDetailAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		long xiaoming = blog("今天的#萌宠#").uid;
		// A VideoCount of 3 is passed in; once loading ends the footer becomes visible and says
		// that more non-public videos exist.
		VideoListAct v = start(VideoListAct.class, new Intent().putExtra("Uid", xiaoming).putExtra("VideoCount", 3));
		waitFor(() -> v.findViewById(R.id.foot_des).getVisibility() == android.view.View.VISIBLE);
		assertTrue(row(list(v), "#生活#随手拍的街景") >= 0 && row(list(v), "今天的#萌宠#太可爱了") >= 0);
		assertEquals("更多非公开视频,申请好友观看", ((TextView) v.findViewById(R.id.foot_des)).getText().toString());
	}

	@Test
	public void searchFindsVideosAndUsers() {
		login("xiaoming@videoapp.example");
		SearchAct a = start(SearchAct.class, new Intent());
		waitRow(a, "萌宠"); // the hot keys
		((TextView) a.findViewById(R.id.edit_key)).setText("周末");
		a.findViewById(R.id.tab0).performClick();
		// tab0 searches videos for the typed key; tab1 below searches users, after which the
		// earlier video row must be gone.
		waitRow(a, "#搞笑#日常，周末快乐");
		((TextView) a.findViewById(R.id.edit_key)).setText("阿强");
		a.findViewById(R.id.tab1).performClick();
		waitRow(a, "阿强");
		assertTrue(row(list(a), "#搞笑#日常") < 0);
	}

	@Test
	public void hotListsTheDaysRankInBigRows() {
		login("xiaoming@videoapp.example");
		HotAct a = start(HotAct.class, new Intent());
		waitRow(a, "今天的#萌宠#太可爱了");
		// Clicking a hot-list row opens that video's detail screen.
		clickRow(list(a), "今天的#萌宠#太可爱了");
		assertEquals(com.bravatro.weibo.blog.BlogDetailAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
