/*
 * Calls AppService directly against the test server. Loading the server constants fills
 * ServerConst and saves a record-guide tip; an ad is found by position and then looked up in the
 * global ad resources.
 */
package com.bravatro.weibo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravatro.weibo.WeiboTestBase;
import com.bravatro.weibo.clientService.ServerConst;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Ad;
import com.bravatro.weibo.model.AdRefer;
import com.bravatro.weibo.model.AdResGlobal;

import org.junit.Test;

/** Server constants and ads through AppService. */
public class AppServiceTest extends WeiboTestBase {

	@Test
	public void loadsTheServerConstants() {
		// Clearing the URL and salt first shows that the load sets them, rather than leaving
		// values from an earlier test.
		ServerConst.PUBLISH_URL = null;
		ServerConst.setUrlSalt(null);
		assertTrue(new AppService().loadServerConsts(true));
		assertEquals("http://service.videoapp.example:8080/down/servlet/", ServerConst.PUBLISH_URL);
		assertNotNull(ServerConst.getUrlSalt());
		assertEquals("长按录制，松开暂停", Prefers.getPrefers().getValue(Prefers.KEY_LAST_RECORD_GUIDE_TIP));
		// the salt signs the next calls
		assertFalse(new UserService().checkNickExist("无名氏"));
	}

	@Test
	public void loadsAnAd() {
		AppService as = new AppService();
		AdResGlobal all = as.loadAdResGlobal(CacheType.AUTO);
		AdRefer home = as.loadPositionAd(2, null, CacheType.AUTO);
		// The position record only names an ad id; its duration and current resource come from the
		// global list.
		Ad ad = all.getAd(home.adId);
		assertEquals(5, ad.duration);
		assertTrue(ad.getNow().resUrl.endsWith("/down/pic/ad1.jpg"));
		assertEquals("http://www.videoapp.example/act", ad.getNow().adUrl);
	}
}
