/*
 * Checks that two players relay a published video through a local HTTP server on a loopback
 * address. Once the upstream server is stopped, that local server must still answer full and
 * ranged requests, and the whole video must remain in a cache file. publish() writes and uploads
 * the test bytes, get() opens a connection with an optional Range header, and body() drains it.
 */
package com.bravatro.weibo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.http.MediaHttpService;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.player.PlayItemInfo;
import com.bravatro.weibo.player.PlayerFullAct;
import com.bravatro.weibo.player.VideoView;
import com.bravatro.weibo.service.PublishService;
import com.bravatro.weibo.service.VBlogService;
import com.quatanix.common.PlayAct;
import com.quatanix.model.Fodder;
import com.widget.support.FloatPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The local media servers of both versions: a stand-in video played through them, then served again from their cache file. */
public class MediaHttpServiceTest extends WeiboTestBase {
	static final byte[] VIDEO = new byte[200000];
	static {
		// A position-dependent pattern, so a range served from the wrong offset fails the byte
		// comparison; for i = 7 the value is 217 + 1 = 218, stored as byte -38.
		for (int i = 0; i < VIDEO.length; i++) VIDEO[i] = (byte) (i * 31 + i / 7);
	}

	/** A video published through the client's PublishService (setup, data, finish, publish); its URL on the stand-in. */
	static String publish() throws Exception {
		File f = new File(MyEnvironment.PATH_CAMERA, "media.mp4");
		try (FileOutputStream o = new FileOutputStream(f)) { o.write(VIDEO); }
		PublishService ps = new PublishService();
		PublishObject po = new PublishObject();
		po.mStorePath = f.getPath();
		PublishObject up = ps.setup(po);
		po.mPostId = up.mPostId;
		// The whole file goes up in one piece from offset 0, and post must report all 200000
		// bytes.
		assertEquals(VIDEO.length, ps.post(up.mPostUrl, up.mPostId, 0, VIDEO.length, new FileInputStream(f), false));
		assertTrue(ps.finish(po, null));
		ModelVideo v = new ModelVideo();
		assertTrue(ps.publish(po.mPostId, v, po));
		// publish fills the ModelVideo's blogID, and loading that blog yields the remote video URL
		// the players are given.
		return new VBlogService().loadBlogById(v.blogID, true).videoUrl;
	}

	static HttpURLConnection get(String url, String range) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// A stalled server fails the read after 3 s instead of hanging the test.
		c.setReadTimeout(3000);
		if (range != null) c.setRequestProperty("Range", range);
		return c;
	}

	static byte[] body(HttpURLConnection c) throws Exception {
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) > 0; ) o.write(b, 0, n);
			return o.toByteArray();
		}
	}

	@Test
	public void weiboPlayerServesTheVideoFromItsCacheFile() throws Exception {
		login("xiaoming@videoapp.example");
		String url = publish();
		ActivityController<PlayerFullAct> ac = Robolectric.buildActivity(PlayerFullAct.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayerFullAct.class).putExtras(new PlayItemInfo("媒体", url).getBundle())).setup();
		try {
			String local = ((VideoView) ac.get().findViewById(R.id.video_view)).getVideoUrl();
			assertEquals("http://127.0.0.1:9090/video.mp4", local); // the client's media server always takes 9090
			assertArrayEquals(VIDEO, body(get(local, "bytes=0-")));
			// From here the upstream is gone, so the requests below can only be answered from what
			// the local server cached.
			server.stop();
			HttpURLConnection c = get(local, "bytes=1000-");
			assertEquals(206, c.getResponseCode());
			// An open range from byte 1000 of 200000 ends at the last byte, 199999, so 199000
			// bytes follow.
			assertEquals("bytes 1000-199999/200000", c.getHeaderField("Content-Range"));
			assertArrayEquals(Arrays.copyOfRange(VIDEO, 1000, VIDEO.length), body(c));
			c = get(local, "bytes=1000-1999");
			// Range ends are inclusive: 1000-1999 is 1000 bytes, which copyOfRange(1000, 2000)
			// matches since its end is exclusive.
			assertEquals("bytes 1000-1999/200000", c.getHeaderField("Content-Range"));
			assertArrayEquals(Arrays.copyOfRange(VIDEO, 1000, 2000), body(c));
		} finally {
			ac.pause().stop().destroy();
		}
		// The complete cache is kept as ".ok" and played directly next time.
		assertArrayEquals(VIDEO, FileIO.readFile(new File(new MediaHttpService().setVideoUrl(url))));
	}

	@Test
	public void appPlayerServesTheVideoFromItsCacheFile() throws Exception {
		// Playing caches the video (the setting's default; the app's settings outlive a test, and the settings screen's test switches it).
		com.widget.Prefers.getPrefers().setValue(com.widget.Prefers.IND_AUTO_CACHE_INPLAY, 1);
		login("xiaoming@videoapp.example");
		String url = publish();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports a connected Wi-Fi network before the activity is built, so it is in place when
		// the player starts.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		ActivityController<PlayAct> ac = Robolectric.buildActivity(PlayAct.class,
				new Intent(RuntimeEnvironment.getApplication(), PlayAct.class).putExtra("Url", url)).setup();
		FloatPlayer fp = ac.get().findViewById(R.id.float_palyer);
		try {
			// What the player plays: its media server (the port moves on with each video the process plays), not the stand-in's address.
			String local = String.valueOf(get(get(fp, "uPlayer"), "uri"));
			// Unlike the first test, any port is accepted; String.valueOf turns a missing uri into
			// "null", which fails here with the value as the message.
			assertTrue(local, local.matches("http://127\\.0\\.0\\.1:\\d+/video\\.mp4"));
			HttpURLConnection c = get(local, null);
			// Without a Range header the server answers 200 with the whole body.
			assertEquals(200, c.getResponseCode());
			assertArrayEquals(VIDEO, body(c));
			server.stop();
			c = get(local, "bytes=1000-");
			assertEquals("bytes 1000-199999/200000", c.getHeaderField("Content-Range"));
			assertArrayEquals(Arrays.copyOfRange(VIDEO, 1000, VIDEO.length), body(c));
		} finally {
			fp.stop();
		}
		// A Fodder with the same video URL names the cache file, which must hold the complete
		// video after playing.
		Fodder f = new Fodder();
		f.video_url = url;
		assertArrayEquals(VIDEO, FileIO.readFile(new File(f.getVideoPath())));
	}
}
