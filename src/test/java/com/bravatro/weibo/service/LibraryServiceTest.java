/*
 * Takes a library through LibraryService as a logged-in user: a name check, saving under a fresh
 * id from the server, listing among the user's created libraries, committing one of the user's
 * uncommitted videos, then reading back its videos and count.
 */
package com.bravatro.weibo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bravatro.weibo.WeiboTestBase;
import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.VBlog;
import com.bravatro.weibo.store.LoginUser;

import java.util.List;

import org.junit.Test;

/** Libraries (video boxes) through LibraryService. */
public class LibraryServiceTest extends WeiboTestBase {

	@Test
	public void createsALibraryAndListsItsVideos() {
		LoginUser me = login("aqiang@videoapp.example");
		LibraryService ls = new LibraryService();
		assertTrue(ls.checkNameExist("萌宠集合"));
		Library lib = new Library();
		lib.lid = ls.createLibraryID();
		lib.lname = "游戏高光";
		lib.tag = "youxi";
		lib.ldes = "精彩操作合集";
		lib.passStyle = Library.PASS_STYLE_AUTO;
		lib.deliverStyle = Library.DELIVER_STYLE_DIRECT;
		// The library is saved under the id fetched above and is then first in the user's created
		// list.
		assertTrue(ls.editLibrary(lib, true));
		assertEquals("游戏高光", ls.loadList(Library.SCOPE_CREATE, -1, me.uid, 0).get(0).lname);
		// the commit screen offers my public videos not yet in the box
		VBlog mine = new VBlogService().loadUncommitBlogs(lib.lid, 0).get(0);
		assertTrue(ls.commit(lib.lid, mine.vId));
		List<VBlog> videos = ls.loadBlogs(lib.lid, false, 0, true);
		assertEquals(1, videos.size());
		assertEquals(mine.vId, videos.get(0).vId);
		assertEquals(1, ls.loadLibrary(lib.lid).vCount);
	}
}
