/*
 * Collects Badge objects from a list reply: a badge start tag creates one, its child tags fill its
 * fields from the buffered text, and the badge end tag appends it to the list that getList
 * returns.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.mall.Badge;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class BadgeHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<Badge> mList;
	Badge badge;

	public BadgeHandler() {
		mList = new ArrayList<Badge>(16);
	}

	public List<Badge> getList() {
		return mList;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A second badge start before the first one closes replaces the unfinished badge, which is
		// never listed.
		if (localName.equals("badge")) {
			badge = new Badge();
		}
		builder.setLength(0); // clear the stringbuffer
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Tags outside a badge element are ignored because no badge is being filled.
		if (badge != null) {
			if (localName.equals("badge_id")) {
				badge.id = builder.toString();
			} else if (localName.equals("name")) {
				badge.name = builder.toString();
			} else if (localName.equals("desc")) {
				badge.description = builder.toString();
			} else if (localName.equals("link")) {
				badge.link = builder.toString();
			} else if (localName.equals("small_icon")) {
				badge.smallIcon = builder.toString();
			} else if (localName.equals("large_icon")) {
				badge.largeIcon = builder.toString();
			} else if (localName.equals("badge")) {
				mList.add(badge);
				// Reset so that stray child tags after the badge cannot overwrite the listed
				// object.
				badge = null;
			}
		}
	}
}
