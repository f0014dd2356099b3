/*
 * Builds one AccountInfo as a SAX parser walks an XML reply: startElement empties the shared text
 * buffer, characters appends element text, and endElement copies the buffer into the field that
 * matches the closing tag. Read getAccountInfo once parsing ends; unlisted tags are ignored.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.AccountInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@Deprecated()
public class AccountInfoHandler extends DefaultHandler {
	AccountInfo accountInfo;
	StringBuilder builder = new StringBuilder();

	public AccountInfo getAccountInfo() {
		return accountInfo;
	}

	public AccountInfoHandler() {
		accountInfo = new AccountInfo();
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Because every start tag clears the buffer, endElement sees only the text that followed
		// the most recently opened element.
		builder.setLength(0); // clear the stringbuffer
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equals("user_id")) {
			// Numeric tags go through parseLong or parseInt, so empty or non-numeric text throws
			// NumberFormatException and ends the parse.
			accountInfo.uid = Long.parseLong(builder.toString());
		} else if (localName.equals("cfid")) {
			accountInfo.identityStatus = Integer.parseInt(builder.toString());
		} else if (localName.equals("screen_name")) { // 昵称
			accountInfo.nickName = builder.toString();
		} else if (localName.equals("birthday")) { // 生日
			accountInfo.birthDay = builder.toString();
			// doBirthDay runs only after birthDay holds the new text.
			accountInfo.doBirthDay();
		} else if (localName.equals("sex")) {
			accountInfo.sex = Integer.parseInt(builder.toString());// 0 ： 保密
																	// ；1 ： 男 ；
																	// 2 ： 女
		} else if (localName.equals("province")) { // 省份
			accountInfo.province = builder.toString();
		} else if (localName.equals("city")) { // 城市
			accountInfo.city = builder.toString();
		} else if (localName.equals("content")) {
			accountInfo.content = builder.toString();
		} else if (localName.equals("crop")) {
			accountInfo.corp = builder.toString();
		} else if (localName.equals("school")) { // 学校
			accountInfo.school = builder.toString();
		} else if (localName.equals("tag")) {
			accountInfo.tag = builder.toString();
		}else if(localName.equals("user_image")){//头像
			accountInfo.profile = builder.toString();
		}

	}
}
