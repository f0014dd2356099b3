/*
 * Robolectric tests drive the client's screenless work against the test server: the connectivity
 * receiver, the push-check service and worker, unread-count notices, the ad banner, remote
 * logging, the upgrader, the sync-account list and the file, bean and image caches. Many tests
 * begin with quietLogin, which logs in, lets CheckService finish its first round and then stops
 * its timer, so no later round runs during the assertions. Singletons are reset by setting their
 * static fields to null, so the next getter builds a fresh instance. Time is steered through the
 * default time zone or file modification times, not a fake clock.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ImageView;

import com.bravatro.weibo.clientService.*;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.component.NoticePushWorker;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.receiver.ConnectionChangeReceiver;
import com.bravatro.weibo.service.AndroidService;
import com.bravatro.weibo.user.LoginSyncAccountAct;
import com.bravatro.weibo.video.ModelVideoAct;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The weibo client's jobs without a screen of their own: receivers, services, timers and caches. */
public class WeiboBackgroundTest extends WeiboTestBase {
	static android.app.Application app() { return RuntimeEnvironment.getApplication(); }

	static NotificationManager notices() { return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE); }

	/**
	 * Opens the private preferences file where the push worker's keys are read back. Clearing it
	 * resets the last-seen notice id and the last check time.
	 */
	static SharedPreferences prefs() { return app().getSharedPreferences("Bravatro-Vlook", Context.MODE_PRIVATE); }

	/** Logs in and lets the check service's first round (started by the log-in) finish, then stops its timer. */
	static void quietLogin(String email) {
		// Drops the cached preferences so the log-in below reads them afresh.
		Prefers.getPrefers().free();
		// Stops any round still running from an earlier test, so the wait below sees the round
		// this log-in starts.
		CheckService.getThis().stopService();
		login(email);
		// bOnced is read by reflection; it turns true once the first round has run its jobs.
		waitFor(() -> (Boolean) get(CheckService.getThis(), "bOnced"));
		// Stops the timer again so that a second round cannot post notices or requests while the
		// test asserts.
		CheckService.getThis().stopService();
	}

	/** Runs the main looper for a while (background work with nothing to wait on). */
	static void idle(long ms) {
		// Repeats a wait whose condition is already true until the wall-clock deadline passes, so
		// queued main-looper work keeps running for the whole span.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) waitFor(() -> true);
	}

	@Test
	public void wifiConnectionStartsThePushCheckInTheDaytimeOnly() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The shadow reports a connected Wi-Fi network, so the receiver sees Wi-Fi on every
		// broadcast below.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// at() changes the JVM-wide default zone, so the zone is saved here and restored in the
		// finally block.
		TimeZone zone = TimeZone.getDefault();
		try {
			// Zeroes the receiver's in-memory time of its last attempt, so that attempt cannot
			// suppress the first broadcast.
			ConnectionChangeReceiver._CheckTimeLast = 0;
			at(3);
			connectivityChange();
			assertNull("night", shadowOf(app()).getNextStartedService());
			// _CheckTimeLast is not reset after the 3 a.m. broadcast, and the noon broadcast still
			// starts nothing, so the night attempt was recorded even though it started no service.
			at(12);
			connectivityChange();
			assertNull("one try in three days", shadowOf(app()).getNextStartedService());
			ConnectionChangeReceiver._CheckTimeLast = 0;
			connectivityChange();
			// With the in-memory throttle cleared, a daytime Wi-Fi change starts AndroidService.
			assertEquals(AndroidService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
			// A recent check time stored in preferences blocks the start even when the in-memory
			// field is zero.
			prefs().edit().putLong(NoticePushWorker.KEY_NOTICE_CHECK_TIME_LAST, System.currentTimeMillis()).commit();
			ConnectionChangeReceiver._CheckTimeLast = 0;
			connectivityChange();
			assertNull("checked lately", shadowOf(app()).getNextStartedService());
		} finally {
			TimeZone.setDefault(zone);
			ConnectionChangeReceiver._CheckTimeLast = 0;
		}
	}

	static void connectivityChange() {
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The broadcast is only queued; idling the main looper runs onReceive before the assertion
		// that follows.
		ShadowLooper.idleMainLooper();
	}

	/** Makes the local hour of now the given one (the receiver reads the wall clock). */
	static void at(int hour) {
		// Adds 24 before the second modulo to keep the offset in 0..23 when the first modulo is
		// negative. Example: wanted 3 with the UTC hour at 20 gives (3-20)%24 = -17, then -17+24 =
		// 7, so the offset is 7.
		int off = ((hour - ZonedDateTime.now(ZoneOffset.UTC).getHour()) % 24 + 24) % 24;
		// Offsets above 12 become negative, which keeps the zone within -11..+12. Example: wanted
		// 12 with the UTC hour at 20 gives 16, then -8, formatted as "GMT-08:00" because %+03d
		// prints a sign and two digits.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", off > 12 ? off - 24 : off)));
	}

	@Test
	public void pushCheckNotifiesTheNewNoticeOnce() {
		// Empty preferences mean a last notice id of 0, so the server's push with id 1 counts as
		// new.
		prefs().edit().clear().commit();
		AndroidService s = Robolectric.buildService(AndroidService.class, new Intent(app(), AndroidService.class)).create().startCommand(0, 1).get();
		// Waits for both the notice and stopSelf, so the worker's run has fully ended before the
		// preferences are read.
		waitFor(() -> shadowOf(notices()).size() > 0 && shadowOf(s).isStoppedBySelf());
		Notification n = shadowOf(notices()).getNotification(1100);
		assertEquals("晒萌宠赢V豆", n.tickerText);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(WebviewAct.class.getName(), open.getComponent().getClassName());
		assertEquals("http://www.videoapp.example/act", open.getStringExtra("Url"));
		assertEquals("萌宠", open.getStringExtra("Topic"));
		// The worker stores the highest push id it has shown.
		assertEquals(1, prefs().getInt(NoticePushWorker.KEY_NOTICE_ID_LAST, 0));
		notices().cancelAll();
		// The stored id is now 1 and the server has nothing newer, so a second run posts no
		// notice.
		new NoticePushWorker(false).run();
		assertEquals(0, shadowOf(notices()).size());
	}

	@Test
	public void secondPushCheckShowsOnlyTheNewPushes() {
		// With no stored id, the seeded push and the one added below are both new.
		prefs().edit().clear().commit();
		push(2, "萌宠大赛开始了");
		new NoticePushWorker(false).run();
		assertEquals(2, shadowOf(notices()).size());
		notices().cancelAll();
		push(3, "新滤镜上线");
		// The stored id is now 2, so only push 3 is shown.
		new NoticePushWorker(false).run();
		assertEquals(1, shadowOf(notices()).size());
		assertEquals("新滤镜上线", shadowOf(notices()).getNotification(1100).tickerText);
	}

	/** The stand-in's operator publishes a push. */
	@SuppressWarnings("unchecked")
	void push(int id, String desc) {
		// A LinkedHashMap keeps the fields in the order they are put, which is the order the
		// server lists them.
		java.util.Map<String, String> p = new java.util.LinkedHashMap<>();
		p.put("id", String.valueOf(id));
		p.put("type", "vlook_mall");
		p.put("desc", desc);
		// Appends to the server's private "pushes" list while holding the lock on server.api, so
		// the append cannot interleave with other code synchronized on that object.
		synchronized (server.api) { ((List<java.util.Map<String, String>>) get(server.api, "pushes")).add(p); }
	}

	@Test
	public void bundledAccountsServeWhileNoListIsSaved() {
		// A null singleton makes getService build a new instance that has not read any saved list.
		ReflectionHelpers.setStaticField(SyncAccountService.class, "_service", null);
		File saved = new File(MyEnvironment.PATH_XML, "account.xml");
		// Without account.xml the service falls back to its bundled accounts.
		saved.delete();
		StringBuilder got = new StringBuilder();
		// Each entry is written as id, name and binded flag run together, then a space.
		for (SyncAccount a : SyncAccountService.getService().getAccounts()) got.append(a.accoutId).append(a.accountName).append(a.binded).append(' ');
		assertEquals("40微信0 22新浪微博0 23人人网0 25QQ空间0 29腾讯微博0 30豆瓣0 ", got.toString());
		// getAccounts also starts a load from the server, and this wait lasts until that load has
		// saved the list to the file.
		waitFor(saved::exists); // the load it started saves the server's list
	}

	@Test
	public void unreadCountsBecomeNoticesThatOpenTheirTab() {
		quietLogin("xiaoming@videoapp.example");
		DynamicProcessor p = CheckService.getThis().mDynamicProcessor;
		// Each unread count is posted as a notice under its own id; 23 is the likes count and 21
		// is another count.
		p.checkNotification();
		Notification liked = shadowOf(notices()).getNotification(23);
		assertEquals("1人喜欢了我的视频", liked.tickerText);
		Intent open = shadowOf(liked.contentIntent).getSavedIntent();
		assertEquals(MainFragmentAct.class.getName(), open.getComponent().getClassName());
		// The notice opens MainFragmentAct with the notice id as the intent type, which picks the
		// tab.
		assertEquals("23", open.getType());
		assertNotNull(shadowOf(notices()).getNotification(21));
		// cancelNotice removes the notice here and also marks the count read on the server, as the
		// final check shows.
		p.cancelNotice(23);
		assertNull(shadowOf(notices()).getNotification(23));
		// Gives the mark-read request time to finish, since there is no handle to wait on.
		idle(500);
		p.checkNotification();
		assertNull("read on the server", shadowOf(notices()).getNotification(23));
	}

	@Test
	public void adBannerLoadsShowsAndPostsItsEvents() {
		quietLogin("xiaoming@videoapp.example");
		// Clears the loaded ads and their last load time, so checkNew fetches again instead of
		// waiting out its hour.
		AdJobber.getThis().free();
		AdJobber.getThis().checkNew();
		AdBanner banner = AdJobber.getAdBanner();
		// The ad record arrives before its picture, so the wait lasts until the drawable has been
		// downloaded too.
		waitFor(() -> banner.getCurrentAd() != null && banner.getCurrentAd().getAdDrawable() != null);
		assertTrue(banner.toShow());
		// An ImageSwitcher needs its two child views before it can show an image.
		android.widget.ImageSwitcher sw = new android.widget.ImageSwitcher(app());
		sw.addView(new ImageView(app()));
		sw.addView(new ImageView(app()));
		banner.addAdPos(0, sw);
		assertNotNull(((ImageView) sw.getCurrentView()).getDrawable());
		// The shown event: position 2, action "0", ad 1.
		waitFor(() -> logs().stream().anyMatch(l -> l.startsWith("putClientLogs 22 ") && l.endsWith(": 2,0,1,0,0,0")));
	}

	/**
	 * The server's held "logs" list, where each entry starts with the request name and the log
	 * type.
	 */
	@SuppressWarnings("unchecked")
	List<String> logs() { return (List<String>) held("logs"); }

	@Test
	public void remoteLogsReachTheServer() throws Exception {
		quietLogin("xiaoming@videoapp.example");
		// The upload-error log hashes the named file, so the file must exist with known content.
		File f = new File(MyEnvironment.PATH_CAMERA, "log.mp4");
		FileIO.writeFile("some video", f.getPath());
		AsyncRLogger.getLogger().put(AsyncRLogger.ACT_VIDEO_DOWNLOAD, "10016");
		AsyncRLogger.getLogger().put(AsyncRLogger.ACT_UPLOAD_FINISH_ERR, new String[] { f.getPath(), "p7" });
		long uid = CacheService.getUid();
		// Computes the hash the client should report for that content.
		String md5 = md5("some video");
		// Type 26 carries the downloaded video's id. Type 999 carries the file hash and the post
		// id, each after the user's uid.
		waitFor(() -> logs().stream().anyMatch(l -> l.startsWith("putClientLogs 26 ") && l.endsWith(" " + uid + ": 10016"))
				&& logs().stream().anyMatch(l -> l.startsWith("putClientLogs 999 ") && l.contains(" " + uid + ": md5:" + md5 + " postid:p7 ")));
	}

	@Test
	public void checkServiceFirstRoundRunsTheScheduledJobs() {
		Prefers.getPrefers().free();
		ReflectionHelpers.setStaticField(Upgrader.class, "_upgrader", null);
		ReflectionHelpers.setStaticField(SyncAccountService.class, "_service", null);
		// Also makes the ad load take part in this round.
		AdJobber.getThis().free(); // its ads are loaded at most once an hour
		CheckService.getThis().stopService();
		login("xiaoming@videoapp.example");
		// Same sequence as quietLogin, inlined so the resets above come before the log-in.
		waitFor(() -> (Boolean) get(CheckService.getThis(), "bOnced"));
		CheckService.getThis().stopService();
		// Each assertion below checks one job of the first round: the upgrade check, the saved
		// account list, the ad load and the "active" report.
		assertEquals("5.1.0", Upgrader.get().findNewVersion());
		assertTrue(new File(MyEnvironment.PATH_XML, "account.xml").exists());
		assertEquals(1, AdJobber.getAdBanner().getCurrentAd().id);
		// The message prints the whole log list when no "active" entry is found.
		assertTrue(logs().toString(), logs().stream().anyMatch(l -> l.startsWith("active ")));
	}

	@Test
	public void newVersionIsOfferedAndItsDownloadHandedToTheUpgrader() throws Exception {
		quietLogin("xiaoming@videoapp.example");
		// A fresh Upgrader has no download id or step left over from the log-in's round.
		ReflectionHelpers.setStaticField(Upgrader.class, "_upgrader", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The offer is a dialog, so an activity must be showing.
		start(ModelVideoAct.class);
		Upgrader.get().checkUpgradeInfo();
		waitFor(() -> dialogWith(d -> texts(d.getWindow().getDecorView()).contains("新版本：视频盒子支持群聊\n\n发现新版本，现在下载？")) != null);
		dialogClick("新版本：视频盒子支持群聊", R.id.ok);
		assertEquals("已经加入系统下载队列", toast());
		// The id the system download manager returned when the file was queued.
		long id = (Long) get(Upgrader.get(), "mDownloadID");
		WeiboDownloadTest.completeSystemDownload(id, "Download/Vlook_upgrade_v5.1.0.apk");
		// Step 2 is reached once the completed download is handed back to the upgrader.
		assertEquals("ready to install", 2, get(Upgrader.get(), "mStep"));
		assertNull("the receiver leaves with its last download", FunApplication.getApplication().getCache(3));
	}

	@Test
	public void accountBoundFromTheSyncLoginShowsInTheReloadedAccounts() {
		quietLogin("xiaoming@videoapp.example");
		// Forces a reload from the server after the bind, instead of reading an instance cached
		// earlier.
		ReflectionHelpers.setStaticField(SyncAccountService.class, "_service", null);
		SyncAccount renren = account(23);
		assertEquals(0, renren.binded);
		// The login screen takes the account to bind from the cache under this key.
		CacheService.set("SyncAccount", renren);
		LoginSyncAccountAct a = start(LoginSyncAccountAct.class);
		type(a, R.id.account, "renren_fan");
		type(a, R.id.password, "secret1");
		click(a, R.id.sure);
		waitFor(a::isFinishing);
		assertEquals("人人网授权成功!", toast());
		// Polls the reloaded list until the server reports account 23 bound, with the user name as
		// its flag.
		waitFor(() -> SyncAccountService.getService().getAccounts().stream().anyMatch(s -> s.accoutId == 23 && s.binded == 1 && "renren_fan".equals(s.flag)));
	}

	@Test
	public void imagesAndListsAreKeptInTheCaches() throws Exception {
		// Both files are written before the log-in, so the first round's sweep sees them.
		File old = new File(MyEnvironment.PATH_XML, "old.xml"), fresh = new File(MyEnvironment.PATH_XML, "fresh.xml");
		FileIO.writeFile("<ret/>", old.getPath());
		FileIO.writeFile("<ret/>", fresh.getPath());
		// The L is needed because 30 * 86400000 = 2,592,000,000, which exceeds the int maximum of
		// 2,147,483,647. The file is dated 30 days back.
		old.setLastModified(System.currentTimeMillis() - 30L * 86400000);
		quietLogin("xiaoming@videoapp.example");
		assertFalse("swept by the check service's first round", old.exists());
		assertTrue(fresh.exists());
		java.util.ArrayList<String> keys = new java.util.ArrayList<>(java.util.Arrays.asList("萌宠", "搞笑"));
		XmlCache.get().put("Keys", keys, true);
		// The saved file name joins the key with the current user's uid, so each user has separate
		// files.
		File saved = new File(MyEnvironment.PATH_XML, "Keys" + CacheService.getUid() + ".obj");
		waitFor(saved::exists);
		// Lets the file write finish, since the file may exist before it is complete.
		idle(200);
		// Empties the memory copy, so the next read must come from the file.
		XmlCache.get().clean();
		assertEquals(keys, XmlCache.get().getValues("Keys"));
		XmlCache.get().clean();
		// Dates the file 60 s back, which is older than the 30 s limit below but not expired when
		// no age is given.
		saved.setLastModified(System.currentTimeMillis() - 60000);
		assertNull("expired", XmlCache.get().getValues("Keys", 30000));
		assertEquals(keys, XmlCache.get().getValues("Keys"));
		BeanCache.get().putWithAge("Keys", keys);
		assertEquals(keys, BeanCache.get().get("Keys", 60000));
		// The caches are keyed by uid, so the other user sees none of the first user's entries.
		login("xiaohong@videoapp.example");
		assertNull("another user's lists", XmlCache.get().getValues("Keys"));
		assertNull(BeanCache.get().get("Keys", 60000));
		String url = new com.bravatro.weibo.service.VBlogService().loadVBlog(4, 0, true, -1).get(0).vProfile;
		LoaderService.getService().setHandler(LoadImgHandler.get());
		ImageView first = new ImageView(app());
		// Fixes a 64x64 size, the size picture() expects of the downloaded image.
		first.setLayoutParams(new android.view.ViewGroup.LayoutParams(64, 64));
		LoaderService.getService().drawUrlProfile(first, url, R.drawable.vprofile_default);
		waitFor(() -> picture(first));
		// With the server stopped, the second draw can only succeed from the image file saved by
		// the first.
		server.stop();
		ImageView again = new ImageView(app());
		again.setLayoutParams(new android.view.ViewGroup.LayoutParams(64, 64));
		LoaderService.getService().drawUrlProfile(again, url, R.drawable.vprofile_default);
		assertTrue("from the file", picture(again));
	}

	/** The view shows the stand-in's 64x64 cover (not the 16x16 default). */
	static boolean picture(ImageView v) {
		// The server's cover is 64 pixels wide and the default drawable is 16, so the width tells
		// which one was drawn.
		return v.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 64;
	}

	static String md5(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Formats each byte as two lower-case hex digits, which is the form of the hash in the
		// server's logs.
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
