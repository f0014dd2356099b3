/*
 * Shares one blog from its detail screen through each channel its share menu offers. detail opens
 * the blog and waits for its row, and share picks a menu entry and returns the intent that entry
 * started, which the tests then start as the target screen. SMS links carry the sender uid and the
 * blog id encoded with Radix64; the SMS screen fills the link's middle field with the receiver's
 * number when sending. The open-platform screens shown finish at once with a not-installed toast,
 * and the response flow is entered and left through ResponseSinaAct's static scope.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;

import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.blog.ResponseSinaAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Radix64;
import com.bravatro.weibo.model.VBlog;

import org.junit.Test;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.List;

/** Sharing a blog by SMS and e-mail, and to the open platforms through their SDK stand-ins (not installed / cancelled). */
public class WeiboShareTest extends WeiboBase {
	/**
	 * Waits until the list has a row with the blog's description, then settles pending work before
	 * any share button is clicked.
	 */
	BlogDetailAct detail(VBlog b) {
		BlogDetailAct a = start(BlogDetailAct.class, new Intent().putExtra("BlogId", b.vId));
		waitFor(() -> row(a.getListView(), b.des) >= 0);
		settle();
		return a;
	}

	/** Opens the detail's share menu and picks one of its entries. */
	static Intent share(BlogDetailAct a, String to) {
		click(a, R.id.share_view);
		dialogItem(to);
		// The intent the picked entry started, for asserts or to start its screen.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void smsFromTheDetailAndTheSmsScreen() {
		login("xiaohong@videoapp.example");
		VBlog b = blog("#生活#随手拍的街景");
		Radix64 r = new Radix64();
		Intent sms = share(detail(b), "短信分享");
		assertEquals("sms:", sms.getDataString());
		// The body is the description, the channel name and a link whose parameter is uid and blog
		// id, each through Radix64.parse, joined by ":0:".
		assertEquals("#生活#随手拍的街景(短信分享):http://mo.share.example/vs/w/?p=" + r.parse(CacheService.getUid()) + ":0:" + r.parse(b.vId),
				sms.getStringExtra("sms_body"));
		// The SMS screen takes the blog from the cache, since its intent is empty.
		CacheService.set("VBlog", b);
		SmsShareAct s = start(SmsShareAct.class, new Intent());
		click(s, R.id.submit);
		// An empty receiver field is refused before anything is sent.
		assertEquals("请输入分享手机号码", toast());
		// Before sending, the link's middle field is empty ("::").
		String link = "http://mo.vshare.example/vs/w/?p=" + r.parse(CacheService.getUid()) + "::" + r.parse(b.vId);
		assertEquals("推荐你观看 vshare手机视频微博 \"#生活#随手拍的街景\"\n地址:" + link, text(s, R.id.content));
		type(s, R.id.receivers, "+8613800000003");
		// a long text goes through SmsManager.divideMessage, which needs the phone's SMS service that Robolectric lacks: sent short here
		type(s, R.id.content, "看看这个 " + link);
		ShadowSmsManager m = shadowOf(SmsManager.getDefault());
		m.clearLastSentTextMessageParams(); // the system's SmsManager outlives a test: forget what an earlier one sent
		click(s, R.id.submit);
		waitFor(s::isFinishing);
		waitFor(() -> m.getLastSentTextMessageParams() != null);
		// The "+86" prefix is stripped from the receiver's number.
		assertEquals("13800000003", m.getLastSentTextMessageParams().getDestinationAddress());
		// On sending, the empty middle field is filled with the receiver's number, as a long,
		// through Radix64.parse.
		assertEquals("看看这个 " + link.replace("::", ":" + r.parse(13800000003L) + ":"), m.getLastSentTextMessageParams().getText());
	}

	@Test
	public void emailShareReachesTheServer() {
		login("xiaohong@videoapp.example");
		VBlog b = blog("#生活#随手拍的街景");
		EmailShareAct e = start(EmailShareAct.class, share(detail(b), "邮件分享"));
		type(e, R.id.emails, "friend@example.com;not-a-mail");
		click(e, R.id.sure);
		// One malformed address among the semicolon-separated list rejects the whole send.
		assertEquals("发现非法格式邮箱地址！", toast());
		type(e, R.id.emails, "friend@example.com");
		click(e, R.id.sure);
		waitFor(e::isFinishing);
		List<?> out = (List<?>) held("outbox");
		// The newest outbox entry holds the address, the blog id and "null" as its third part.
		assertEquals("emailShare:friend@example.com " + b.vId + " null", String.valueOf(out.get(out.size() - 1)));
	}

	@Test
	public void openPlatformsAnswerNotInstalledOrCancelled() {
		login("xiaohong@videoapp.example");
		VBlog b = blog("#生活#随手拍的街景");
		BlogDetailAct a = detail(b);
		com.bravatro.weibo.sharesdk.RequestSinaAct sina = start(com.bravatro.weibo.sharesdk.RequestSinaAct.class, share(a, "新浪微博"));
		assertTrue(sina.isFinishing());
		// With no client app installed under Robolectric, the screen finishes with a toast instead
		// of sharing.
		assertEquals("您还没有安装sina微博客户端！", toast());
		com.bravatro.weibo.sharesdk.RequestWxAct wx = start(com.bravatro.weibo.sharesdk.RequestWxAct.class, share(a, "微信朋友圈"));
		assertTrue(wx.isFinishing());
		assertEquals("您还没有安装微信客户端，快去下载吧！", toast());
		Intent qqwb = share(a, "腾讯微博");
		// Only the fixed prefix of the Url extra is checked; the rest depends on the blog.
		assertTrue(qqwb.getStringExtra("Url").startsWith("http://share.v.t.qq.com/index.php?c=share&a=index&title="));
		// The older share screens take the blog from the cache under "Blog", so it is set before
		// each; their intents carry only SceneSession.
		CacheService.set("Blog", b);
		com.bravatro.weibo.blog.RequestSinaAct old = start(com.bravatro.weibo.blog.RequestSinaAct.class, new Intent());
		assertTrue(old.isFinishing());
		assertEquals("您还没有安装sina微博客户端！", toast());
		CacheService.set("Blog", b);
		com.bravatro.weibo.wxapi.RequestWxAct oldWx = start(com.bravatro.weibo.wxapi.RequestWxAct.class, new Intent().putExtra("SceneSession", true));
		assertTrue(oldWx.isFinishing());
		// WeChat's reply to a log-in request, cancelled by the user: no log-in starts.
		Bundle cancelled = new Bundle();
		cancelled.putInt("errCode", -2);
		com.bravatro.weibo.wxapi.WXEntryActivity entry = start(com.bravatro.weibo.wxapi.WXEntryActivity.class, new Intent().putExtras(cancelled));
		assertTrue(entry.isFinishing());
		assertNull(shadowOf(entry).getNextStartedActivity());
		// Weibo asks the client for a video: the main screen opens, then the chosen blog is answered once.
		Bundle ask = new Bundle();
		ask.putString("transaction", "t1");
		// A "transaction" extra marks a request from outside: the main screen opens and the
		// response scope begins.
		ResponseSinaAct req = start(ResponseSinaAct.class, new Intent().putExtras(ask));
		assertEquals(MainFragmentAct.class.getName(), shadowOf(req).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ResponseSinaAct.isInResponseScope());
		// While in scope, the same menu entry routes to ResponseSinaAct instead of the request
		// screen.
		assertEquals(ResponseSinaAct.class.getName(), share(a, "新浪微博").getComponent().getClassName());
		// Starting it again without a transaction answers the request and ends the scope.
		start(ResponseSinaAct.class, new Intent());
		assertFalse(ResponseSinaAct.isInResponseScope());
	}
}
