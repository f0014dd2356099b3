/*
 * Switches the network off through Robolectric's connectivity shadow so a published video stays
 * queued with a retry time, then switches it on and broadcasts the change so TransferService
 * uploads and publishes it. The first test checks the queue page while waiting and once empty, the
 * blog's text, and that the fetched video and cover match the bytes written. The second test
 * queues 21 videos offline and checks that closing the service keeps every row in PublishDB.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;

import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.store.PublishDB;
import com.bravatro.weibo.video.ModelVideoAct;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The upload queue: a video published offline waits, and the connectivity change starts its upload and publish. */
public class WeiboUploadTest extends WeiboTestBase {
	/**
	 * Each byte comes from the index and the seed, so files differ by seed but can be rebuilt for
	 * comparison; with seed 31, bytes 0 to 2 are 0, 31 and 62, and from index 7 on i/7 adds 1
	 * (index 7 gives 218).
	 */
	static byte[] bytes(int n, int seed) {
		byte[] d = new byte[n];
		for (int i = 0; i < n; i++) d[i] = (byte) (i * seed + i / 7);
		return d;
	}

	/**
	 * FileOutputStream truncates any earlier file of that name, and it throws if
	 * MyEnvironment.PATH_CAMERA does not exist yet.
	 */
	static File write(String name, byte[] d) throws Exception {
		File f = new File(MyEnvironment.PATH_CAMERA, name);
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(d); }
		return f;
	}

	/** Sets the device's active network as ConnectivityManager reports it. */
	static NetworkInfo network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The previous active network is returned so a caller can put it back; the tests here
		// ignore it.
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		return was;
	}

	static byte[] fetch(String url) throws Exception {
		return MediaHttpServiceTest.body(MediaHttpServiceTest.get(url, null));
	}

	@Test
	public void videoPublishedOfflineUploadsWhenTheNetworkReturns() throws Exception {
		login("xiaoming@videoapp.example");
		TransferService.closeService();
		network(false);
		byte[] video = bytes(300000, 31), cover = bytes(2000, 7);
		ModelVideo v = ModelVideo.getModel(write("up.mp4", video).getPath(), false, true);
		v.des = "离线发布 #生活#";
		v.videoCover = write("up.jpg", cover).getPath();
		assertTrue(PublishObject.publish(-1, v, new PublishObject.Param(0, null), RuntimeEnvironment.getApplication()));
		PublishObject po = v.publishObject;
		// Waits until the queued item has stopped with mRunningType 0 and has a next-run time set,
		// before the queue page is opened.
		waitFor(() -> po.mRunningType == 0 && po.mNextRunAt > 0);
		ModelVideoAct act = start(ModelVideoAct.class);
		((ViewPager) act.findViewById(R.id.view_pager)).setCurrentItem(2);
		ShadowLooper.idleMainLooper();
		assertTrue(WeiboBase.texts(act.findViewById(R.id.view_pager)).contains("等待网络就绪...\n\n立刻重试"));

		network(true);
		// Changing the shadow's network is not enough by itself; the CONNECTIVITY_ACTION broadcast
		// is what reaches the connectivity listener and restarts the deferred upload.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		waitFor(() -> po.mRunningType == 3);
		VBlog b = new VBlogService().loadVBlog(4, 0, true, -1).get(0);
		assertEquals("离线发布 #生活#", b.des);
		assertArrayEquals(video, fetch(b.videoUrl));
		assertArrayEquals(cover, fetch(b.vProfile));
		ShadowLooper.idleMainLooper();
		assertTrue(WeiboBase.texts(act.findViewById(R.id.view_pager)).contains("当前没有视频上传发布任务！"));
		// With the queue empty the progress timer stops itself and lets go of the connectivity listener.
		waitFor(() -> get(TransferService.getService(), "mTimer") == null);
	}

	@Test
	public void deferredUploadsOfALongQueueSurviveClosingTheQueue() throws Exception {
		login("xiaoming@videoapp.example");
		TransferService.closeService();
		network(false);
		for (int i = 0; i < 21; i++)
			assertTrue(PublishObject.publish(-1, ModelVideo.getModel(write("q" + i + ".mp4", bytes(1000, i + 1)).getPath(), false, true),
					new PublishObject.Param(0, null), RuntimeEnvironment.getApplication()));
		TransferService ts = TransferService.getService();
		java.util.List<PublishObject> ls = new java.util.ArrayList<>();
		// Each pass calls startTransfer again and copies the queue into ls; the wait ends only
		// when the service is idle and all items are parked with mRunningType 0 and a retry time.
		waitFor(() -> { ts.startTransfer(); return !ts.isActive() && ts.getTransfersClone(ls).stream().allMatch(po -> po.mRunningType == 0 && po.mNextRunAt > 0); });
		TransferService.closeService(); // as at log-out or exit
		// Closing must not drop queued work: all 21 rows remain under the -1 passed to publish.
		assertEquals(21, new PublishDB().getPublish(-1).size());
	}
}
