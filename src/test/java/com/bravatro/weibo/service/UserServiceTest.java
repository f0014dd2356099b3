/*
 * Runs UserService against the test server in three flows: a refused and then accepted log-in,
 * sign-up by e-mail and by SMS, and a follow seen from both sides. After a failed call, errors are
 * read from the same instance through isErr and getErrDes; sign-up answers are read from its last
 * XML with Helper.getXmlContent. Calls that need a session run after the user is cached in
 * CacheService.
 */
package com.bravatro.weibo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravatro.weibo.WeiboTestBase;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.UserGeneral;
import com.bravatro.weibo.store.LoginUser;

import java.util.List;

import org.junit.Test;

/** Log-in, sign-up and follows through UserService. */
public class UserServiceTest extends WeiboTestBase {

	@Test
	public void logsInAndRefusesAWrongPassword() {
		UserService us = new UserService();
		// A failed log-in returns null and leaves its error code and text on the service for the
		// next checks.
		assertNull(us.login("xiaoming@videoapp.example", "654321"));
		assertTrue(us.isErr("40022"));
		assertEquals("密码错误", us.getErrDes());
		LoginUser u = us.login("xiaoming@videoapp.example", "123456");
		assertEquals("小明", u.nickName);
		assertTrue(u.uid > 0 && u.userTocken != null);
		CacheService.getService().cacheUser(u);
		assertEquals("小明", us.loadUserInfo(u.uid, null).accountInfo.nickName);
	}

	@Test
	public void signsUpByEmailOrBySms() {
		// RegistAAct then RegistBAct: the e-mail account gets its nick afterwards
		UserService us = new UserService();
		assertTrue(us.registUser("lili@videoapp.example", "abcdef"));
		// The sign-up answer's token and id go into CacheService by hand before the profile call,
		// in place of a log-in.
		CacheService.getService().userToken = Helper.getXmlContent(us.getXml(), ConstService.ELE_USER_TOKEN);
		CacheService.getService().userId = Long.parseLong(Helper.getXmlContent(us.getXml(), ConstService.ELE_USER_ID));
		AccountInfo info = new AccountInfo();
		info.nickName = "莉莉";
		info.sex = 2;
		assertTrue(us.registUserInfo(info));
		assertEquals("莉莉", us.login("lili@videoapp.example", "abcdef").nickName);
		// RegistSmsAct: the answer names the number and text of the verification SMS
		info.nickName = "大伟";
		info.sex = 1;
		assertTrue(us.registSms("abcdef", info));
		assertNotNull(Helper.getXmlContent(us.getXml(), ConstService.ELE_USER_TOKEN));
		assertNotNull(Helper.getXmlContent(us.getXml(), "sms_number"));
		// The SMS text must stay under 65 characters.
		assertTrue(Helper.getXmlContent(us.getXml(), "sms_text").length() < 65);
		assertEquals("大伟", us.login("大伟", "abcdef").nickName);
		// A second sign-up with the same e-mail is refused and leaves an error code.
		assertFalse(us.registUser("lili@videoapp.example", "abcdef"));
		assertTrue(us.isErr("40012"));
	}

	@Test
	public void followsAUserAndSeesTheFans() {
		LoginUser me = login("aqiang@videoapp.example");
		UserService us = new UserService();
		long hong = us.loadUserInfo(-1, "小红").uId;
		assertTrue(us.followingAdd(hong));
		List<UserGeneral> fans = us.loadFollowers(hong, 0);
		assertTrue(fans.stream().anyMatch(g -> g.uid == me.uid && "阿强".equals(g.nickName)));
		assertTrue(us.loadFollowings(me.uid, 0).stream().anyMatch(g -> g.uid == hong));
	}
}
