/*
 * Parses one user's profile document into a Userinfo with an attached AccountInfo. Verify blocks
 * become VerifyPlatform entries and badge blocks become Badge entries, each kept in its own list
 * that is created at its first entry. Every other element with text is flattened into map by local
 * name. getUserinfo, called after parsing, turns the map into typed fields through parseValue and
 * links the lists and the account into the Userinfo.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.mall.Badge;
import com.bravatro.weibo.model.AccountInfo;
import com.bravatro.weibo.model.Userinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserinfoHandler extends DefaultHandler
{
	StringBuilder builder = new StringBuilder();
	Userinfo userinfo = new Userinfo();
	AccountInfo accountInfo = new AccountInfo();
	Map<String, String> map = new HashMap<String, String>();
	AccountInfo.VerifyPlatform verifyPlatform;
	List<AccountInfo.VerifyPlatform> lsVerifyPlatform;
	List<Badge> badges;
	Badge badge;

	public UserinfoHandler()
	{
	}

	/**
	 * Can be called more than once, since parseValue rereads the same map each time.
	 * lsVerifyPlatform stays null when no verify block was seen.
	 */
	public Userinfo getUserinfo()
	{
		parseValue();

		// uId
		userinfo.uId = accountInfo.uid;

		// lsVerifyPlatform
		accountInfo.lsVerifyPlatform = lsVerifyPlatform;

		// bind accountInfo
		userinfo.accountInfo = accountInfo;

		//勋章
		if (badges != null && badges.size() > 0) {
			// Left unset when no badge was parsed, because badges is created only at the first
			// badge element.
			userinfo.badges = badges;
		}
		return userinfo;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException
	{
		// A verify block takes precedence: while one is open, a badge element does not start a
		// Badge, and a second verify does not replace the open one.
		if ((verifyPlatform == null) && localName.equals("verify"))
		{
			verifyPlatform = new AccountInfo.VerifyPlatform();
		}else if (badge == null && localName.equals("badge")) {
			if (badges == null) {
				badges = new ArrayList<Badge>();
			}
			badge = new Badge();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{		
		// Checked in the same order as in startElement. Text of unrecognised elements inside a
		// verify or badge block is thrown away instead of going into map.
		if (verifyPlatform != null)
		{
			if (localName.equals("verify_pid"))
			{
				// An empty verify_pid gives 0 instead of failing in parseInt.
				verifyPlatform.accountId = builder.length() > 0 ? Integer.parseInt(builder
						.toString()) : 0;
			} else if (localName.equals("verify_name"))
			{
				verifyPlatform.name = builder.toString();
			} else if (localName.equals("verify_des"))
			{
				verifyPlatform.verifyDes = builder.toString();
			} 
			else if (localName.equals("verify") )
			{
				if(lsVerifyPlatform == null){
					lsVerifyPlatform = new LinkedList<AccountInfo.VerifyPlatform>();
				}
				lsVerifyPlatform.add(verifyPlatform);
			    verifyPlatform = null;
			}
		} else if (badge != null) {
			if (localName.equals("small_icon")) {
				// Only the small icon is read from a badge; its other children are dropped.
				badge.smallIcon = builder.toString();
			} else if (localName.equals("badge")) {
				badges.add(badge);
				badge = null;
			}
		} else
		{
			if (builder.length() > 0)
			{
				map.put(localName, builder.toString());
			}
		}
	}

	private void parseValue()
	{
		String str = map.get("user_id");
		if (str != null)
		{
			accountInfo.uid = Long.parseLong(str);
		}
		str = map.get("cfid");
		if (str != null)
		{
			accountInfo.identityStatus = Integer.parseInt(str);
		}
		accountInfo.nickName = map.get("screen_name");
		str = map.get("birthday");
		if (str != null)
		{
			accountInfo.birthDay = str;
			// doBirthDay runs only when a birthday string was present.
			accountInfo.doBirthDay();
		}
		str = map.get("sex");
		if (str != null)
		{
			accountInfo.sex = Integer.parseInt(str);
		}
		accountInfo.province = map.get("province");
		accountInfo.city = map.get("city");
		accountInfo.content = map.get("content");
		accountInfo.corp = map.get("crop");
		accountInfo.school = map.get("school");
		accountInfo.tag = map.get("tag");
		accountInfo.bindedPhone = map.get("phone_number");
		// 认证星级
		str = map.get("level");
		if (str != null) {
			// Scaled by ten and truncated: "1.5" gives 15.
			accountInfo.verifyType = (int) (Float.parseFloat(str) * 10);
		}
		accountInfo.profile = map.get("user_image");
		accountInfo.homeBannerUrl = map.get("userframe");
		// The banner image id is read only when a banner URL is present, so an id without a URL is
		// ignored.
		if (accountInfo.homeBannerUrl != null) {
			accountInfo.homeBannerImgId = map.get("userframe_id");
		}
		str = map.get("video_count");
		if (str != null)
		{
			userinfo.blogs = Integer.parseInt(str);
		}
		str = map.get("friend_count");
		if (str != null)
		{
			userinfo.friends = Integer.parseInt(str);
		}
		str = map.get("fellow_count");
		if (str != null)
		{
			userinfo.attentions = Integer.parseInt(str);
		}
		str = map.get("fans_count");
		if (str != null)
		{
			userinfo.fans = Integer.parseInt(str);
		}
		str = map.get("library_count");
		if(str!=null){
			userinfo.librarys = Integer.parseInt(str);
		}
		str = map.get("relation");
		if(str!=null){
			userinfo.relation = Integer.parseInt(str);
		}
	}

}
