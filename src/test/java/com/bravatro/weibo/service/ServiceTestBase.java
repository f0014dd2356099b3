package com.bravatro.weibo.service;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.store.LoginUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.weibo.WeiboServer;

/** The weibo stand-in for the service tests, and a session made through the client's own log-in, as LoginAct makes it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
	WeiboServer server;

	@Before
	public void startServer() throws Exception {
		server = WeiboServer.start(0).useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	static LoginUser login(String email) {
		LoginUser u = new UserService().login(email, "123456");
		CacheService.getService().cacheUser(u);
		return u;
	}
}
