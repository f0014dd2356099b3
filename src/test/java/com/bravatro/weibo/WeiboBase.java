package com.bravatro.weibo;

import android.os.AsyncTask;
import android.widget.AbsListView;

import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.service.VBlogService;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;

/** WeiboTestBase with the blog and list-row helpers of the blog screen tests. */
public abstract class WeiboBase extends WeiboTestBase {
	/** A public blog by its text, through the client's search. */
	protected static VBlog blog(String text) {
		return new VBlogService().searchBlogs(text, 0).get(0);
	}

	/** Lets the screen's chain of background tasks finish (each started from the last one's result), as a user waits for a screen to load. */
	protected static void settle() {
		for (int i = 0; i < 6; i++) {
			CountDownLatch done = new CountDownLatch(1);
			AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
			waitFor(() -> done.getCount() == 0);
		}
	}

	/** The list position (headers counted) of the first row showing the text, -1 if none. */
	protected static int row(AbsListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (texts(lv.getAdapter().getView(i, null, lv)).contains(text)) return i;
		return -1;
	}

	protected static void clickRow(AbsListView lv, String text) {
		int i = row(lv, text);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		ShadowLooper.idleMainLooper();
	}
}
