/*
 * SAX handler filling one LoginUser from the login answer: token, user id and profile are matched
 * by ConstService element names, plus screen_name, invite_account and right. Each start tag clears
 * builder, and endElement skips any element with empty text, so missing and empty fields both
 * leave the LoginUser untouched.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.service.ConstService;
import com.bravatro.weibo.store.LoginUser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the signed-in user from a login or register answer.
 */
public class LoginHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	LoginUser user = new LoginUser();

	public LoginUser getValue() {
		return user;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Skipping empty text also keeps the numeric parses below from failing on blank elements.
		if (builder.length() == 0)
			return;
		String str = builder.toString();
		if (localName.equals(ConstService.ELE_USER_TOKEN)) {
			user.userTocken = str;
		} else if (localName.equals(ConstService.ELE_USER_ID)) {
			user.uid = Long.parseLong(str);
		} else if (localName.equals(ConstService.ELE_USER_PROFILE)) {
			user.profile = str;
		} else if (localName.equals("screen_name")) {
			user.nickName = str;
		} else if (localName.equals("invite_account")) {
			// Only the exact text "1" counts as true.
			user.inviteToAccount = "1".equals(str);
		} else if (localName.equals("right")) {
			user.uRight = Integer.parseInt(str);
		}
	}
}
