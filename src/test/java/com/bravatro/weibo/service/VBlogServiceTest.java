/*
 * Publishes a recorded video through the upload queue and reads it back, then posts a comment and
 * a reply on a hot blog. The first test polls ModelVideoDB for up to 20 seconds, until the video's
 * row reaches its released status. It then checks that the newest blog in the full list carries
 * the stored blog id, the text, the owner and both file URLs. The second test checks that the
 * reply comes first, is typed as a reply to a comment, and that the blog's count grows by two.
 */
package com.bravatro.weibo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravatro.weibo.WeiboTestBase;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.ModelVideo;
import com.bravatro.weibo.model.PublishObject;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.store.ModelVideoDB;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Publishing (the upload queue of TransferService over PublishService), the home list and comments through VBlogService. */
public class VBlogServiceTest extends WeiboTestBase {

	@Test
	public void publishesABlogAndReadsItBackInTheHomeList() throws Exception {
		LoginUser me = login("xiaohong@videoapp.example");
		File f = new File(MyEnvironment.APP_PATH, "rec1.mp4");
		// Writes 17 characters 20000 times, 340000 bytes, as the video file.
		Files.write(f.toPath(), "a recorded video ".repeat(20000).getBytes());
		// as blog/PublishAct: the recorded video's row, its text, then the upload queue
		ModelVideo v = ModelVideo.getModel(f.getPath(), false, true);
		v.des = "周末去公园 #生活#";
		v.videoCover = new File(MyEnvironment.APP_PATH, "rec1.jpg").getPath();
		Files.write(new File(v.videoCover).toPath(), new byte[2000]);
		assertTrue(PublishObject.publish(-1, v, new PublishObject.Param(0, null), RuntimeEnvironment.getApplication()));
		ModelVideoDB db = new ModelVideoDB();
		for (long end = System.currentTimeMillis() + 20000; db.getVideo(v.transferId).releaseStatus != ModelVideo.RELEASE_STATUS_ED
				&& System.currentTimeMillis() < end; ) Thread.sleep(100);
		ModelVideo done = db.getVideo(v.transferId);
		assertEquals(ModelVideo.RELEASE_STATUS_ED, done.releaseStatus);
		VBlog b = new VBlogService().loadVBlog(VBlog.OWNER_ALL, 0, true, -1).get(0);
		assertEquals(done.blogID, b.vId);
		assertEquals("周末去公园 #生活#", b.des);
		assertEquals(me.uid, b.uid);
		assertTrue(b.videoUrl.endsWith(".mp4") && b.vProfile.endsWith(".jpg"));
	}

	@Test
	public void commentsOnABlogAndListsTheComments() {
		LoginUser me = login("aqiang@videoapp.example");
		VBlogService vs = new VBlogService();
		VBlog b = vs.loadVBlog(VBlog.OWNER_HOT, 0, true, -1).get(0);
		long id = vs.commentBlog(b.vId, "拍得真好", -1);
		assertTrue(id > 0);
		assertTrue(vs.commentBlog(b.vId, "同意", id) > 0);
		// Asks for exactly the old count plus the two new comments; the newest comes first.
		List<Comment> cs = vs.loadComments(b.comments + 2, b.vId, 0, 0, true);
		assertEquals(b.comments + 2, cs.size());
		assertEquals("同意", cs.get(0).txt);
		assertEquals(Comment.TYPE_TO_COMMENT, cs.get(0).typeTo);
		assertEquals("拍得真好", cs.get(1).txt);
		assertEquals(me.uid, cs.get(1).uid);
		assertEquals(b.comments + 2, vs.loadBlogById(b.vId).comments);
	}
}
