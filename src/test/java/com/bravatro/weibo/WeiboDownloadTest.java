/*
 * Covers downloading: a blog's video queued in DownLoadService while the server is stopped and the
 * network is off, then finished once both return, a resumed download the server answers in full,
 * and packages queued with the system DownloadManager through DownloadManagerFace.
 * completeSystemDownload plays the system's side, writing the request's bytes to its destination
 * and broadcasting completion.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;

import com.bravatro.weibo.clientService.DownLoadService;
import com.bravatro.weibo.clientService.Upgrader;
import com.bravatro.weibo.component.DownloadManagerFace;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.http.HttpDonwload;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.video.ModelVideoAct;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.weibo.WeiboServer;

/** Downloads: a blog's video fetched from the stand-in after a lost network returns (DownLoadService), and packages handed to the system's DownloadManager (DownloadManagerFace). */
public class WeiboDownloadTest extends WeiboTestBase {
	@Test
	public void downloadWaitsForTheNetworkThenLandsInTheLocalVideos() throws Exception {
		// DownLoadService and, below, Upgrader keep static singletons; clearing them makes this
		// test build fresh ones rather than reuse an earlier test's.
		ReflectionHelpers.setStaticField(DownLoadService.class, "_instanceSingle", null);
		login("xiaoming@videoapp.example");
		VBlog blog = new VBlogService().loadVBlog(4, 0, true, -1).get(0);
		// The video's bytes are fetched directly first, to compare with the downloaded file at the
		// end.
		byte[] video = WeiboUploadTest.fetch(blog.videoUrl);
		ModelVideoAct act = start(ModelVideoAct.class, new Intent().putExtra("ForDownload", true));
		int port = server.port();
		// The port is kept so the server can come back at the same address the queued download
		// points to.
		server.stop();
		WeiboUploadTest.network(false);
		DownLoadService.getThis().addLoading(blog);
		List<DownLoadService.DownLoadObject> ls = new ArrayList<>();
		DownLoadService.getThis().getRunning(ls);
		DownLoadService.DownLoadObject o = ls.get(0);
		waitFor(() -> WeiboBase.texts(act.findViewById(R.id.view_pager)).contains("等待网络就绪...\n\n立刻重试"));
		assertEquals(DownLoadService.Status.S_WAIT, o.status);

		// A server on the same port, with the network on and the connectivity broadcast, is what
		// moves the waiting download from S_WAIT on to S_OK.
		server = WeiboServer.start(port).useAsProxy();
		WeiboUploadTest.network(true);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> o.status == DownLoadService.Status.S_OK);
		assertTrue(o.savePath.endsWith(".mp4"));
		assertArrayEquals(video, FileIO.readFile(new File(o.savePath)));
		((ViewPager) act.findViewById(R.id.view_pager)).setCurrentItem(0);
		ShadowLooper.idleMainLooper();
		assertTrue(WeiboBase.texts(act.findViewById(R.id.view_pager)).contains(new File(o.savePath).getName().replace(".mp4", "")));
	}

	@Test
	public void resumedDownloadThatTheServerSendsWholeStartsTheFileAgain() throws Exception {
		byte[] body = "the whole video, sent again from its first byte".getBytes("UTF-8");
		// Port 0 lets the system pick a free port; the handler answers 200 with the whole body on
		// every request.
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		whole.createContext("/", x -> { x.sendResponseHeaders(200, body.length); x.getResponseBody().write(body); x.close(); });
		whole.start();
		try {
			File part = new File(RuntimeEnvironment.getApplication().getCacheDir(), "video.mp4.tmp");
			// The partial file holds the first 10 bytes of the body.
			try (java.io.FileOutputStream o = new java.io.FileOutputStream(part)) { o.write(body, 0, 10); }
			HttpDonwload d = new HttpDonwload();
			d.setReceiver(part.getPath(), true, null);
			assertTrue(d.download("http://127.0.0.1:" + whole.getAddress().getPort() + "/video.mp4"));
			// The result must equal the body exactly: a 200 reply replaces the partial file rather
			// than being appended after its 10 bytes.
			assertArrayEquals(body, FileIO.readFile(part));
		} finally {
			whole.stop(0);
		}
	}

	/** Plays the system's download service: fetches the request's address from the stand-in into its destination and announces it. */
	static void completeSystemDownload(long id, String destEnd) throws Exception {
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		// The request is read back from the DownloadManager shadow by the id the app was given.
		DownloadManager.Request rq = shadowOf(dm).getRequest(id);
		assertTrue(shadowOf(rq).getDestination().getPath().endsWith(destEnd));
		byte[] pkg = WeiboUploadTest.fetch(shadowOf(rq).getUri().toString());
		assertEquals("weibo client upgrade package 5.1.0", new String(pkg, "UTF-8"));
		File dest = new File(shadowOf(rq).getDestination().getPath());
		dest.getParentFile().mkdirs();
		try (java.io.FileOutputStream o = new java.io.FileOutputStream(dest)) { o.write(pkg); }
		// Marking the request successful before the broadcast lets the app's receiver find it
		// finished when it checks.
		shadowOf(rq).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		// Idling runs the receiver, which is what opens the package in the last test.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void finishedSystemDownloadOfAGameOpensItsPackage() throws Exception {
		ReflectionHelpers.setStaticField(Upgrader.class, "_upgrader", null);
		// External storage is marked mounted before the face queues anything.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Activity a = start(ModelVideoAct.class);
		String url = "http://127.0.0.1:" + server.port() + "/down/apk/weibo_5.1.0.apk";
		DownloadManagerFace face = new DownloadManagerFace(a);
		long id = face.startInView(a, url, "游戏下载", "game.apk", false);
		assertEquals("已经加入系统下载队列", toast());
		DownloadManager dm = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
		// With the first request marked running, asking again for the same address only shows the
		// in-progress toast.
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_RUNNING);
		face.startInView(a, url, "游戏下载", "game.apk", false);
		assertEquals("正在下载中...", toast());
		completeSystemDownload(id, "Download/game.apk");
		// The package is opened with ACTION_VIEW and the Android package MIME type, started from
		// the application context.
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/vnd.android.package-archive", open.getType());
	}

}
