/*
 * Robolectric tests of a blog's detail screen and the screens it leads to: comments, like and
 * favourite, top card, players, relay, visibility, delete, reward and vlinks. Each test logs in as
 * a seeded user, finds a blog through the client's search, opens screens with the intent the
 * previous one started, and checks the result both on screen and by reading it back through the
 * services as some user. detail() waits for the blog's row and then drains the serial task chain,
 * so later clicks do not race the screen's loading. The player tests register media info with
 * ShadowMediaPlayer and call surfaceCreated themselves, because no real surface is created.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.SurfaceHolder;
import android.widget.TextView;

import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.player.VideoView;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.VBlogDB;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** A blog's detail with its top card, playing it, comments, like, favourite, relay, reward and vlinks. */
public class WeiboBlogTest extends WeiboBase {
	BlogDetailAct detail(VBlog b) {
		// The screen loads the blog named by the BlogId extra.
		BlogDetailAct a = start(BlogDetailAct.class, new Intent().putExtra("BlogId", b.vId));
		// The blog's own text shows in a list row once the first load has landed.
		waitFor(() -> row(a.getListView(), b.des) >= 0);
		// Later loads start from earlier results, so they are drained before the caller clicks.
		settle();
		return a;
	}

	@Test
	public void detailShowsTheBlogAndItsComments() {
		login("xiaohong@videoapp.example");
		BlogDetailAct a = detail(blog("今天的#萌宠#"));
		// A position above 0 places the comment below the blog's own row.
		waitFor(() -> row(a.getListView(), "好萌啊！") > 0); // the seed's comment
		assertEquals("小明", text(a, R.id.nickname));
		assertEquals("1", text(a, R.id.count_like));
		assertEquals("1", text(a, R.id.count_comment));
	}

	@Test
	public void likeAndFavourite() {
		login("xiaohong@videoapp.example");
		VBlog b = blog("#生活#随手拍的街景");
		BlogDetailAct a = detail(b);
		a.findViewById(R.id.like_view).performClick();
		waitFor(() -> text(a, R.id.count_like).equals("1"));
		// The liked blog comes first in the user's likes.
		assertEquals(b.des, new VBlogService().getLikes(0, true).get(0).des);
		// The refresh button opens the detail's menu, and dialogItem picks an entry from it.
		a.findViewById(R.id.refresh).performClick();
		dialogItem("收藏");
		waitFor(() -> "收藏成功！".equals(toast()));
		assertEquals(b.des, new VBlogService().getFavorites(0, true).get(0).des);
	}

	@Test
	public void commentIsSentAndListed() {
		login("xiaohong@videoapp.example");
		VBlog b = blog("#生活#随手拍的街景");
		BlogDetailAct a = detail(b);
		a.findViewById(R.id.comment_view).performClick();
		type(a, R.id.content, "街景真好看");
		a.findViewById(R.id.comment_send).performClick();
		waitFor(() -> "评论已经成功发送！".equals(toast()));
		// The sent comment appears in the screen's own list without a reload.
		assertTrue(row(a.getListView(), "街景真好看") > 0);
		// Comments are read back newest first.
		assertEquals("街景真好看", new VBlogService().loadComments(0, b.vId, 0, 0, true).get(0).txt);
	}

	@Test
	public void topCardBoughtAndUsed() {
		login("xiaoming@videoapp.example");
		VBlog b = blog("今天的#萌宠#");
		// The TopCatId extra makes the screen offer to use a top card for category 3.
		start(BlogDetailAct.class, new Intent().putExtra("BlogId", b.vId).putExtra("TopCatId", "3"));
		waitFor(() -> dialogWith(d -> texts(d.getWindow().getDecorView()).contains("确定使用“置顶卡”")) != null);
		// Waits out the loading so the dialog is not replaced while it is clicked.
		settle();
		dialogClick("确定使用“置顶卡”", R.id.ok);
		// The user holds no card, so confirming leads to a second dialog, and accepting that one
		// leads to success.
		waitFor(() -> dialogWith(d -> texts(d.getWindow().getDecorView()).contains("您暂无置顶卡")) != null);
		dialogClick("您暂无置顶卡", R.id.ok);
		waitFor(() -> dialogWith(d -> texts(d.getWindow().getDecorView()).contains("置顶成功")) != null);
		// The blog heads category 3 after being pinned.
		assertEquals(b.vId, new VBlogService().loadCategoryBlogs(3, null, 0, -1, true).get(0).vId);
	}

	@Test
	public void playingOpensThePlayer() throws Exception {
		login("xiaohong@videoapp.example");
		VBlog b = blog("今天的#萌宠#");
		BlogDetailAct a = detail(b);
		a.findViewById(R.id.video_profile).performClick();
		// Clicking the cover starts the full-screen player instead of playing inline.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(PlayerFullAct.class.getName(), i.getComponent().getClassName());
		ActivityController<PlayerFullAct> c = Robolectric.buildActivity(PlayerFullAct.class, i).setup();
		try {
			PlayerFullAct p = c.get();
			VideoView v = p.findViewById(R.id.video_view);
			String url = v.getVideoUrl(); // the client's local cache proxy in front of the server's video
			assertEquals("http://127.0.0.1:9090/video.mp4", url);
			// NO_PROXY connects straight to the loopback address, so no system proxy stands
			// between the test and the cache.
			try (InputStream in = new URL(url).openConnection(Proxy.NO_PROXY).getInputStream()) {
				assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("seed video 0 "));
			}
			// Declares an 8000 ms clip with no preparation delay, so the shadow player can start.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(8000, 0));
			// Fires surfaceCreated on each callback, which is where the view starts opening the
			// video.
			for (SurfaceHolder.Callback cb : shadowOf(v).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(v.getHolder());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6)); // past a pre-roll ad, when the server placed one
			waitFor(v::isPlaying);
			click(p, R.id.cotrolbar_play);
			assertTrue(v.isPaused());
			assertTrue(text(p, R.id.controlbar_status).endsWith("播放暂停"));
		} finally {
			// Closing releases the port, so the next test that opens a player can bind it again.
			c.pause().stop().destroy(); // its local media server holds the client's fixed port until the player closes
		}
	}

	@Test
	public void commentScreenRefusesEmptyTextThenSendsToTheList() {
		login("xiaohong@videoapp.example");
		VBlog b = blog("#生活#随手拍的街景");
		com.bravatro.weibo.blog.CommentListAct list = start(com.bravatro.weibo.blog.CommentListAct.class,
				new Intent().putExtra("VBlogId", b.vId).putExtra("VBlogUID", b.uid));
		// Submitting from the list opens the compose screen, whose intent is then started by hand.
		click(list, R.id.submit);
		Intent i = shadowOf(list).getNextStartedActivity();
		com.bravatro.weibo.blog.BlogCommentAct c = start(com.bravatro.weibo.blog.BlogCommentAct.class, i);
		click(c, R.id.submit);
		assertEquals("您还没有填写要发送的信息呢！", toast());
		type(c, R.id.content, "周末去哪拍的？");
		click(c, R.id.submit);
		waitFor(c::isFinishing);
		// The list shows the comment once the compose screen finishes.
		assertTrue(row(list.getListView(), "周末去哪拍的？") > 0);
		assertEquals("周末去哪拍的？", new VBlogService().loadComments(0, b.vId, 0, 0, true).get(0).txt);
	}

	@Test
	public void relayWithCommentAndRelayBlog() {
		login("aqiang@videoapp.example");
		VBlog b = blog("#搞笑#日常");
		// The Content extra prefills the relay text with the source author's chain.
		com.bravatro.weibo.blog.BlogRelayAct r = start(com.bravatro.weibo.blog.BlogRelayAct.class,
				new Intent().putExtra("VBlogId", b.vId).putExtra("VBlogUid", b.uid).putExtra("Content", "//@小红:" + b.des));
		type(r, R.id.content, "哈哈转了");
		click(r, R.id.layout_comment); // also post it as a comment
		click(r, R.id.submit);
		waitFor(r::isFinishing);
		assertEquals("哈哈转了", new VBlogService().loadComments(0, b.vId, 0, 0, true).get(0).txt);
		RelayBlogAct old = start(RelayBlogAct.class, new Intent().putExtra("VBlogId", b.vId));
		click(old, R.id.submit); // empty: relayed as 转发视频
		waitFor(old::isFinishing);
		// The user's blogs are newest first, so the empty relay is at 0 and the commented relay is
		// at 1.
		java.util.List<VBlog> mine = new VBlogService().loadUserBlogs(CacheService.getUid(), 0, true);
		assertEquals("转发视频", mine.get(0).des);
		assertEquals("哈哈转了", mine.get(1).des);
		// The commented relay keeps the source blog.
		assertEquals(b.vId, mine.get(1).blogSrc.vId);
	}

	@Test
	public void visibilityChangedFromTheDetailMenu() {
		login("xiaoming@videoapp.example");
		VBlog b = blog("#生活#随手拍的街景");
		BlogDetailAct a = detail(b);
		click(a, R.id.refresh);
		dialogItem("修改权限");
		Intent i = shadowOf(a).getNextStartedActivity();
		VisibilityModifyAct v = start(VisibilityModifyAct.class, i);
		click(v, R.id.title2); // 好友可见
		click(v, R.id.submit);
		waitFor(v::isFinishing);
		// RESULT_OK tells the detail screen that the visibility changed.
		assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
		login("aqiang@videoapp.example"); // follows 小明 but is no friend
		// The other user no longer finds the blog, because it is now visible to friends only.
		assertTrue(new VBlogService().searchBlogs("随手拍", 0).isEmpty());
	}

	@Test
	public void deletedFromTheDetailMenuKeepingTheOtherCachedBlogs() {
		login("xiaoming@videoapp.example");
		VBlog b = blog("#生活#随手拍的街景");
		// More than one blog ensures that something must remain in the cache after the delete.
		int n = new VBlogService().loadVBlog(VBlog.OWNER_MY, 0, true, -1).size();
		assertTrue(n > 1);
		VBlogDB cache = new VBlogDB();
		// The local database is filled in the background, so the wait lasts until it holds all n
		// blogs.
		waitFor(() -> cache.getBlogs(VBlog.OWNER_MY).size() == n);
		BlogDetailAct a = detail(b);
		click(a, R.id.refresh);
		dialogItem("删除");
		dialogClick("确认删除当前视频?", R.id.ok);
		waitFor(a::isFinishing);
		List<VBlog> kept = cache.getBlogs(VBlog.OWNER_MY);
		assertEquals(n - 1, kept.size());
		// Only the deleted blog is removed; the other cached blogs stay.
		assertTrue(kept.stream().noneMatch(k -> k.vId == b.vId));
	}

	@Test
	public void rewardAndItsMessage() {
		login("xiaoming@videoapp.example");
		// The author sets a reward text, which makes the reward button show on that author's blog.
		assertTrue(new com.bravatro.weibo.service.VMallService().awardTxtEdit("喜欢就赏", "谢谢支持"));
		login("xiaohong@videoapp.example");
		VBlog b = blog("今天的#萌宠#");
		BlogDetailAct a = detail(b);
		waitFor(() -> a.findViewById(R.id.reward_view).getVisibility() == android.view.View.VISIBLE);
		click(a, R.id.reward_view);
		com.bravatro.weibo.blog.BlogRewardAct r = start(com.bravatro.weibo.blog.BlogRewardAct.class, shadowOf(a).getNextStartedActivity());
		assertEquals("赞赏-小明", text(r, R.id.title));
		// Opens the amount dialog; each value below is typed into its field.
		click(r, R.id.amount);
		View input = dialogWith(d -> d.findViewById(R.id.edit_award) != null).getWindow().getDecorView();
		((TextView) input.findViewById(R.id.edit_award)).setText("300");
		// 300 is above the accepted range of 1-200.
		input.findViewById(R.id.ok).performClick();
		assertEquals("输入1-200的金额", toast());
		((TextView) input.findViewById(R.id.edit_award)).setText("12345678901"); // too long for an int
		input.findViewById(R.id.ok).performClick();
		assertEquals("输入1-200的金额", toast());
		((TextView) input.findViewById(R.id.edit_award)).setText("20");
		input.findViewById(R.id.ok).performClick();
		waitFor(r::isFinishing);
		assertEquals("您还没有安装微信客户端，暂不可打赏！", toast()); // the WeChat stand-in: not installed
		// Opened with an empty intent, since the test only checks the message step.
		com.bravatro.weibo.blog.RewardMsgAct m = start(com.bravatro.weibo.blog.RewardMsgAct.class, new Intent());
		click(m, R.id.sure);
		// Empty text is refused with a toast before anything is sent.
		assertEquals("未输入留言", toast());
		type(m, R.id.content, "小猫好可爱，赏你的");
		click(m, R.id.sure);
		waitFor(m::isFinishing);
		assertEquals("已成功发送留言", toast());
		// Keeps the sender's uid for reading the author's letters after switching users.
		long xiaohong = CacheService.getUid();
		login("xiaoming@videoapp.example"); // the letter reached the author
		// Letters are ordered oldest first, so the newest is the last element.
		java.util.List<com.bravatro.weibo.model.Letter> ls = new com.bravatro.weibo.service.UserService().getLetters(xiaohong, 0, true);
		assertEquals("小猫好可爱，赏你的", ls.get(ls.size() - 1).txt);
	}

	@Test
	public void vlinkCreatedAndPickedForPublishing() {
		login("xiaoming@videoapp.example");
		com.bravatro.weibo.blog.VLinkHomeAct h = start(com.bravatro.weibo.blog.VLinkHomeAct.class, new Intent());
		click(h, R.id.submit);
		com.bravatro.weibo.blog.VLinkEditAct e = start(com.bravatro.weibo.blog.VLinkEditAct.class, shadowOf(h).getNextStartedActivity());
		type(e, R.id.link_title, "萌宠店");
		// A title without an address is refused.
		click(e, R.id.submit);
		assertEquals("请输入有效地址链接！", toast());
		type(e, R.id.web, "http://shop.videoapp.example/pets");
		click(e, R.id.submit);
		waitFor(e::isFinishing);
		assertEquals("链接创建成功！", toast());
		// The new link is first in the user's list.
		assertEquals("萌宠店", new VBlogService().vLinkLoad(0).get(0).title);
		clickRow(h.getListView(), "萌宠店");
		dialogItem("使用此链接");
		assertTrue(h.isFinishing());
		// Choosing the link finishes the home screen with its title as the result.
		assertEquals("萌宠店", shadowOf(h).getResultIntent().getStringExtra("LinkTxt"));
	}

	@Test
	public void osPlayerPlaysTheServersVideo() {
		login("xiaohong@videoapp.example");
		VBlog b = blog("今天的#萌宠#");
		// The item bundle carries the title and the direct video URL, not the local proxy address.
		com.bravatro.weibo.player.PlayItemInfo item = new com.bravatro.weibo.player.PlayItemInfo(b.des, b.videoUrl);
		com.bravatro.weibo.player.ActFullOsplayer p = start(com.bravatro.weibo.player.ActFullOsplayer.class, new Intent().putExtras(item.getBundle()));
		// Registers media info for the direct URL that this player opens.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(b.videoUrl), new ShadowMediaPlayer.MediaInfo(8000, 0));
		View v = p.findViewById(R.id.player_videofull);
		for (SurfaceHolder.Callback c : shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(((android.view.SurfaceView) v).getHolder());
		// mState is read by reflection and compared as text, whatever its type.
		waitFor(() -> String.valueOf(get(p, "mState")).equals("STATE_STARTED"));
		click(p, R.id.cotrolbar_play);
		assertEquals("STATE_PAUSED", String.valueOf(get(p, "mState")));
	}

	@Test
	public void aUsersCommentsListed() {
		login("xiaohong@videoapp.example");
		long xiaohong = CacheService.getUid();
		login("aqiang@videoapp.example");
		// The Uid and Title extras make the screen list that user's comments instead of a blog's
		// comments.
		BlogCommentAct a = start(BlogCommentAct.class, new Intent().putExtra("Uid", xiaohong).putExtra("Title", "小红的评论"));
		waitFor(() -> row(a.getListView(), "评论了小明的视频:") > 0);
		// The row also quotes the comment's text.
		assertTrue(texts(a.getListView().getAdapter().getView(row(a.getListView(), "评论了小明的视频:"), null, a.getListView())).contains("\"好萌啊！\""));
		clickRow(a.getListView(), "评论了小明的视频:");
		// Clicking the row opens the detail of the commented blog.
		assertEquals(blog("今天的#萌宠#").vId, shadowOf(a).getNextStartedActivity().getLongExtra("BlogId", 0));
	}
}
