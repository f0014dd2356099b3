/*
 * Drives the publish screen end to end under Robolectric. A clip file is written and put in the
 * cache as the local video before the screen starts. The test then hits the length check, gives
 * text, a GPS fix and a visibility choice, and polls the user's own blog list until the blog
 * appears. The second test captures one user's uid, switches to another user to send a friend
 * request through the write screen, then switches back to read it from the first user's request
 * list.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.bravatro.weibo.blog.PublishAct;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.video.ModelVideoAct;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Publishing a video blog with its text, place and visibility; the friend request written in WritePublishAct. */
public class WeiboPublishTest extends WeiboBase {
	/**
	 * Loads the logged-in user's blogs through VBlogService (page 0, flag true as passed) and
	 * returns the first whose description equals text exactly, or null, so polling it simply
	 * yields null until publishing is done.
	 */
	static VBlog mine(String text) {
		List<VBlog> ls = new VBlogService().loadUserBlogs(CacheService.getUid(), 0, true);
		for (VBlog b : ls) if (text.equals(b.des)) return b;
		return null;
	}

	@Test
	public void publishVideoWithTextPlaceAndVisibility() throws Exception {
		login("xiaoming@videoapp.example");
		Context app = RuntimeEnvironment.getApplication();
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Enabled before the publish screen starts; the fix simulated further down is delivered
		// through this provider.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		File clip = new File(app.getFilesDir(), "clip.mp4");
		// The content is a 16-character text repeated 4000 times, 64000 bytes, not real video; its
		// exact bytes are compared with the download at the end.
		Files.write(clip.toPath(), "my cat sleeping ".repeat(4000).getBytes(StandardCharsets.UTF_8));
		ModelVideo video = ModelVideo.getModel(clip.getPath(), false, true);
		// Duration is set by hand rather than read from the file.
		video.duration = 9000;
		CacheService.set("LocalVideo", video); // as the camera's effect screen hands it over
		PublishAct a = start(PublishAct.class, new Intent());
		// 141 characters are over the screen's limit, and the expected toast shows the submit is
		// refused before anything is published.
		type(a, R.id.content, "长".repeat(141));
		click(a, R.id.submit);
		assertEquals("输入信息过长！", toast());
		type(a, R.id.content, "#萌宠#小猫睡午觉");
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		// Simulated after the text and before submit, so the fix arrives while the screen is open;
		// it is stored as latitude and longitude joined by a comma, "31.23,121.47".
		shadowOf(lm).simulateLocation(here);
		click(a, R.id.layout_visi);
		dialogItem("好友可见");
		// The chosen label must show in visi_des; on the server this choice is stored as
		// visibility 1, as asserted below.
		assertEquals("好友可见", ((android.widget.TextView) a.findViewById(R.id.visi_des)).getText().toString());
		click(a, R.id.submit);
		waitFor(a::isFinishing);
		assertEquals("视频发布操作成功", toast());
		assertEquals(ModelVideoAct.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The success toast and the jump to the video screen come before the blog exists on the
		// server, so its appearance is polled.
		waitFor(() -> mine("#萌宠#小猫睡午觉") != null); // uploaded and published by the transfer service
		VBlog b = mine("#萌宠#小猫睡午觉");
		assertEquals(1, b.visibility);
		assertEquals("31.23,121.47", b.lbs);
		// Downloads from the stored videoUrl and checks that the bytes are the clip's, unchanged.
		try (InputStream in = new URL(b.videoUrl).openStream()) {
			assertArrayEquals(Files.readAllBytes(clip.toPath()), in.readAllBytes());
		}
		HomeAct home = start(HomeAct.class, new Intent());
		// Waits until the home list has a row with the blog's text at a position above 0.
		waitFor(() -> row(home.getListView(), "#萌宠#小猫睡午觉") > 0);
	}

	@Test
	public void friendRequestWritten() {
		login("aqiang@videoapp.example");
		// Captured before switching users, then passed as the "UId" extra so the request is
		// addressed to this user.
		long aqiang = CacheService.getUid();
		login("xiaohong@videoapp.example");
		WritePublishAct w = start(WritePublishAct.class, new Intent().putExtra("UId", aqiang));
		type(w, R.id.content, "我是小红，加个好友吧");
		click(w, R.id.submit);
		waitFor(w::isFinishing);
		assertEquals("好友申请已发送,等待对方回复!", toast());
		login("aqiang@videoapp.example");
		// Page 0 of the recipient's friend requests; its first entry must carry the text typed by
		// the sender.
		assertEquals("我是小红，加个好友吧", new com.bravatro.weibo.service.UserService().loadFriendRequest(0).get(0).requestDes);
	}
}
