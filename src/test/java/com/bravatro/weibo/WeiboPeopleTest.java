/*
 * Covers the people screens: home pages and their day-grouped video list, follows and fans, the
 * banner picker and camera crop, the black list, finding friends, phone contacts and picking
 * friends. Tests log in as seeded users, often set up relations through UserService first, and
 * drive the screens. They then read the server's per-user sets (follows, friends, blacks, frameId)
 * through heldUser and get. Phone stands in for the call log and contacts providers so that
 * ContactsSelAct has rows to show.
 */
package com.bravatro.weibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import com.bravatro.weibo.adapters.BlogListAdapterHome;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.relation.BlackListAct;
import com.bravatro.weibo.relation.UserAttentionAct;
import com.bravatro.weibo.relation.UserGeneralAct;
import com.bravatro.weibo.user.HomePageAct;
import com.bravatro.weibo.user.HomePageBannerAct;
import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/** The weibo client's people jobs: home pages, follows, lists, the black list, finding friends. */
public class WeiboPeopleTest extends WeiboTestBase {
	/**
	 * Maps a seeded nickname to the user id the server holds for it.
	 */
	long id(String nick) { return (Long) get(heldUser(nick), "id"); }

	/**
	 * The set of ids the named user follows, read live from the server record, so later reads see
	 * changes.
	 */
	Set<?> follows(String nick) { return (Set<?>) get(heldUser(nick), "follows"); }

	@Test
	public void homePageShowsTheUserAndItsVideosAndIsFollowedAndUnfollowed() {
		login("aqiang@videoapp.example");
		HomePageAct a = start(HomePageAct.class, new Intent().putExtra("UId", id("小红")).putExtra("Nick", "小红"));
		// Both the nickname and at least one list row must arrive, because they load separately.
		waitFor(() -> "小红".equals(text(a, R.id.nickname)) && a.getListAdapter().getCount() > 0);
		assertEquals("1", text(a, R.id.fans_count));
		assertEquals("#搞笑#日常，周末快乐", ((VBlog) a.getListView().getItemAtPosition(a.getListView().getHeaderViewsCount())).des);
		// a refresh bringing as many videos as before, now from two days, heads each day again
		BlogListAdapterHome videos = (BlogListAdapterHome) a.getListAdapter();
		ListView vl = a.getListView();
		int top = vl.getHeaderViewsCount();
		// Noon today in epoch millis; one hour earlier is still today, while 86400000 ms earlier
		// lands on yesterday.
		long noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// The first two results of a search for "#" serve as rows, and their times are overwritten
		// below.
		List<VBlog> oneDay = new VBlogService().searchBlogs("#", 0).subList(0, 2), twoDays = new VBlogService().searchBlogs("#", 0).subList(0, 2);
		oneDay.get(0).timeAt = twoDays.get(0).timeAt = noon;
		oneDay.get(1).timeAt = noon - 3600000L;
		twoDays.get(1).timeAt = noon - 86400000L;
		videos.setListItems(oneDay);
		videos.notifyDataSetChanged();
		// Both videos fall on today, so the top row heads the day with a count of 2, and the
		// second row carries no day header.
		assertEquals("2条视频", text(row(vl, top), R.id.countDay));
		assertFalse(texts(row(vl, top + 1)).contains("条视频"));
		assertTrue(texts(row(vl, top + 1)).contains(oneDay.get(1).des));
		videos.setListItems(twoDays);
		videos.notifyDataSetChanged();
		assertEquals("1条视频", text(row(vl, top), R.id.countDay));
		LocalDate yesterday = LocalDate.now().minusDays(1);
		// With one video today and one yesterday, the second row opens a new day header: unpadded
		// year年month月day日, then a newline and the count, so the third of March gives 3月3日.
		assertTrue(texts(row(vl, top + 1)).contains(yesterday.getYear() + "年" + yesterday.getMonthValue() + "月" + yesterday.getDayOfMonth() + "日\n1条视频"));
		assertEquals("加关注", text(a, R.id.attention_add));
		click(a, R.id.attention_add);
		waitFor(() -> "已关注".equals(text(a, R.id.attention_add)));
		assertTrue(follows("阿强").contains(id("小红")));
		click(a, R.id.attention_add);
		// Unfollowing asks for confirmation first; the button text and the server's follow set
		// both revert.
		dialogClick("取消关注此用户", R.id.ok);
		waitFor(() -> "加关注".equals(text(a, R.id.attention_add)));
		assertFalse(follows("阿强").contains(id("小红")));
		click(a, R.id.layout_fans);
		ListView list = a.getListView();
		// The fans tab swaps the list's items for users, so the poll waits for a UserGeneral after
		// the headers.
		waitFor(() -> list.getItemAtPosition(list.getHeaderViewsCount()) instanceof UserGeneral);
		assertEquals("小明", ((UserGeneral) list.getItemAtPosition(list.getHeaderViewsCount())).nickName);
	}

	@Test
	public void bannerIsChosenFromTheSystemPictures() throws Exception {
		login("xiaoming@videoapp.example");
		HomePageAct home = start(HomePageAct.class);
		waitFor(() -> "小明".equals(text(home, R.id.nickname)));
		assertEquals("编辑", text(home, R.id.edit_user_info));
		click(home, R.id.banner);
		dialogItem("系统图片");
		HomePageBannerAct a = start(HomePageBannerAct.class, shadowOf(home).getNextStartedActivity());
		ListView list = a.getListView();
		waitFor(() -> list.getAdapter().getCount() > 2);
		// The second entry after the headers is picked; its id comes back on the server as the
		// frame id banner2.
		list.performItemClick(null, list.getHeaderViewsCount() + 1, 1);
		dialogClick("确认 选择本图片？", R.id.ok);
		waitFor(a::isFinishing);
		assertEquals("banner2", get(heldUser("小明"), "frameId"));
		// a photo taken while the crop screen is turned still becomes the banner
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(home, R.id.banner);
		dialogItem("相机拍摄");
		ActivityController<ImgCropSelectAct> crop = Robolectric.buildActivity(ImgCropSelectAct.class, shadowOf(home).getNextStartedActivityForResult().intent).setup();
		Intent camera = shadowOf(crop.get()).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		// The capture intent is cleared so the check after recreate sees only new starts; the
		// recreated crop screen must not launch the camera again.
		shadowOf(crop.get()).clearNextStartedActivities();
		crop.recreate();
		assertNull(shadowOf(crop.get()).getNextStartedActivity());
		// The photo is written where the capture intent's output extra points, as a camera app
		// would; its 600-pixel width reappears in the banner.
		File photo = new File(((Uri) camera.getParcelableExtra("output")).getPath());
		photo.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(photo)) { Bitmap.createBitmap(600, 280, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out); }
		shadowOf(crop.get()).receiveResult(camera, Activity.RESULT_OK, null);
		assertTrue(crop.get().isFinishing());
		// The server's frame id then starts with "i" for the uploaded picture.
		waitFor(() -> String.valueOf(get(heldUser("小明"), "frameId")).startsWith("i"));
		assertEquals(600, ((BitmapDrawable) ((ImageView) home.findViewById(R.id.banner)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void fansAndFollowingsListsRemoveAFanAndUnfollow() {
		login("xiaoming@videoapp.example");
		UserGeneralAct fans = start(UserGeneralAct.class, new Intent().putExtra("UserIndex", UserGeneralAct.USER_INDEX_FANS).putExtra("Uid", id("小明")));
		ListView list = fans.getListView();
		waitFor(() -> list.getAdapter().getCount() == 2 + list.getHeaderViewsCount() + list.getFooterViewsCount());
		assertEquals("我的粉丝", text(fans, R.id.title));
		// The order of the two fans is not fixed, so 阿强 sits either first or second after the
		// headers.
		int aqiang = list.getHeaderViewsCount() + ("阿强".equals(((UserGeneral) list.getItemAtPosition(list.getHeaderViewsCount())).nickName) ? 0 : 1);
		assertEquals("移除粉丝", text(row(list, aqiang), R.id.button_op));
		row(list, aqiang).findViewById(R.id.button_op).performClick();
		// Removing a fan deletes that fan's follow of this account.
		waitFor(() -> !follows("阿强").contains(id("小明")));
		UserGeneralAct following = start(UserGeneralAct.class, new Intent().putExtra("UserIndex", UserGeneralAct.USER_INDEX_FOCUS).putExtra("Uid", id("小明")));
		ListView l2 = following.getListView();
		waitFor(() -> l2.getAdapter().getCount() == 1 + l2.getHeaderViewsCount() + l2.getFooterViewsCount());
		assertEquals("取消关注", text(row(l2, l2.getHeaderViewsCount()), R.id.button_op));
		row(l2, l2.getHeaderViewsCount()).findViewById(R.id.button_op).performClick();
		// Unfollowing the one followed user leaves the account's follow set empty.
		waitFor(() -> follows("小明").isEmpty());
	}

	@Test
	public void someonesFollowingsAreFollowedFromTheList() {
		login("aqiang@videoapp.example");
		UserAttentionAct a = start(UserAttentionAct.class, new Intent().putExtra("UserIndex", UserAttentionAct.USER_INDEX_USER_FOCUS).putExtra("Uid", id("小明")));
		assertEquals("TA的关注", text(a, R.id.title));
		ListView list = a.getListView();
		int first = list.getHeaderViewsCount();
		waitFor(() -> list.getAdapter().getCount() > first + list.getFooterViewsCount());
		assertEquals("小红", text(row(list, first), R.id.nick_name));
		assertEquals("加关注", text(row(list, first), R.id.button_op));
		row(list, first).findViewById(R.id.button_op).performClick();
		// The row's button turns to 已关注 once the follow from someone else's following list
		// succeeds.
		waitFor(() -> "已关注".equals(text(row(list, first), R.id.button_op)));
		assertTrue(follows("阿强").contains(id("小红")));
		// A click with a null view still opens the home page of the user at that position, passed
		// as UId.
		list.performItemClick(null, first, 0);
		assertEquals(id("小红"), shadowOf(a).getNextStartedActivity().getLongExtra("UId", 0));
	}

	@Test
	public void userIsBlackListedFromTheHomePageAndReleased() {
		login("xiaoming@videoapp.example");
		HomePageAct home = start(HomePageAct.class, new Intent().putExtra("UId", id("阿强")));
		waitFor(() -> "阿强".equals(text(home, R.id.nickname)));
		click(home, R.id.refresh);
		dialogItem("拉黑Ta");
		dialogClick("加入黑名单", R.id.ok);
		waitFor(() -> ((Set<?>) get(heldUser("小明"), "blacks")).contains(id("阿强")));
		assertFalse(follows("阿强").contains(id("小明")));
		BlackListAct a = start(BlackListAct.class);
		ListView list = a.getListView();
		int first = list.getHeaderViewsCount();
		waitFor(() -> list.getAdapter().getCount() > first + list.getFooterViewsCount());
		assertEquals("阿强", text(row(list, first), R.id.nick_name));
		row(list, first).findViewById(R.id.button_op).performClick();
		waitFor(() -> ((Set<?>) get(heldUser("小明"), "blacks")).isEmpty());
	}

	@Test
	public void friendsAreFoundAmongTheRecommendedAndOnBoundPlatforms() {
		login("xiaohong@videoapp.example");
		// Both users bind account 25 with different platform user ids, so each can find the other
		// through it.
		new UserService().addBindingAccount(account(25), "OAth*User", "qq-token", "qq-hong");
		login("aqiang@videoapp.example");
		new UserService().addBindingAccount(account(25), "OAth*User", "qq-token2", "qq-qiang");
		FriendFindAct a = start(FriendFindAct.class);
		ListView list = a.getListView();
		int first = list.getHeaderViewsCount();
		waitFor(() -> list.getItemAtPosition(first) instanceof UserGeneral);
		assertEquals("小红", text(row(list, first), R.id.nick_name));
		row(list, first).findViewById(R.id.button_op).performClick();
		waitFor(() -> follows("阿强").contains(id("小红")));
		GridView grid = a.findViewById(R.id.grid_add);
		// Finds account 25's cell and clicks a view the adapter builds for it, which starts the
		// platform's friend list with UserIndex 3.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((SyncAccount) grid.getAdapter().getItem(i)).accoutId == 25)
				grid.getAdapter().getView(i, null, grid).performClick();
		Intent platform = shadowOf(a).getNextStartedActivity();
		assertEquals(3, platform.getIntExtra("UserIndex", 0));
		UserAttentionAct friends = start(UserAttentionAct.class, platform);
		ListView l2 = friends.getListView();
		waitFor(() -> l2.getItemAtPosition(l2.getHeaderViewsCount()) instanceof UserGeneral);
		assertEquals("小红", ((UserGeneral) l2.getItemAtPosition(l2.getHeaderViewsCount())).nickName);
	}

	/** The phone's call log and address book, as their providers answer. */
	public static class Phone extends android.content.ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public String getType(android.net.Uri uri) { return null; }
		@Override public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues v) { return null; }
		@Override public int delete(android.net.Uri uri, String s, String[] a) { return 0; }
		@Override public int update(android.net.Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
			// The cursor's columns are the caller's projection, and MatrixCursor.addRow throws
			// IllegalArgumentException unless each row has exactly that many values.
			android.database.MatrixCursor c = new android.database.MatrixCursor(p);
			if (uri.getAuthority().equals("call_log")) c.addRow(new Object[] { "+8613912345678", "老王" });
			else if (uri.getPath().contains("phones")) c.addRow(new Object[] { "13800000002" });
			else c.addRow(new Object[] { "7", "小红", 1 });
			return c;
		}
	}

	@Test
	public void contactsAreInvitedBySmsOrPickedForSharing() {
		login("xiaoming@videoapp.example");
		// One provider class serves both authorities, so its query tells them apart.
		Robolectric.setupContentProvider(Phone.class, "call_log");
		Robolectric.setupContentProvider(Phone.class, "com.android.contacts");
		ContactsSelAct a = start(ContactsSelAct.class);
		ListView list = a.getListView();
		// This list has no headers, so the call-log entry is at position 0.
		assertEquals("老王", text(row(list, 0), R.id.nick_name));
		click(a, R.id.submit);
		// Submitting with nothing chosen only shows the zero-count toast.
		assertEquals("当前选定个数为 0", toast());
		list.performItemClick(row(list, 0), 0, 0);
		assertEquals("( 1 )", text(a, R.id.count));
		click(a, R.id.submit);
		waitFor(a::isFinishing);
		assertEquals("已为您发送好友短信邀请", toast());
		ContactsSelAct share = start(ContactsSelAct.class, new Intent().putExtra("Func", ContactsSelAct.FUNC_CONTACT_SHARE));
		ListView l2 = share.getListView();
		// The footer of the contact row loads its phone numbers, so the list grows to three rows;
		// row 1 is then picked.
		row(l2, 1).findViewById(R.id.footview).performClick();
		waitFor(() -> l2.getAdapter().getCount() == 3);
		l2.performItemClick(row(l2, 1), 1, 1);
		click(share, R.id.submit);
		// Tels is the name joined to the number, with a trailing comma after each picked entry.
		assertEquals("小红13800000002,", shadowOf(share).getResultIntent().getStringExtra("Tels"));
	}

	@Test
	public void friendsArePickedForAPrivateVideo() {
		login("xiaohong@videoapp.example");
		UserService hong = new UserService();
		hong.friendRequest(id("小明"), "加个好友");
		login("xiaoming@videoapp.example");
		UserService ming = new UserService();
		// Response 1 accepts the first loaded request, making the two users friends before the
		// picker opens.
		ming.friendRequestResppone(1, ming.loadFriendRequest(0).get(0).requestId);
		SpecialUserSelAct a = start(SpecialUserSelAct.class);
		ListView list = a.getListView();
		int first = list.getHeaderViewsCount();
		waitFor(() -> list.getItemAtPosition(first) instanceof UserGeneral);
		assertEquals("小红", text(row(list, first), R.id.nick_name));
		list.performItemClick(row(list, first), first, 0);
		click(a, R.id.submit);
		// The picked friends come back as ids in the Uids string.
		assertEquals(String.valueOf(id("小红")), shadowOf(a).getResultIntent().getStringExtra("Uids"));
	}
}
