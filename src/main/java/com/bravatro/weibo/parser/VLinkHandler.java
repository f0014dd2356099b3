/*
 * Reads link elements into VLink objects: a link start tag opens a new VLink, its children's end
 * tags set id, title and the per-platform links, and the link end tag appends it to mList.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.VLink;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VLinkHandler extends DefaultHandler {

	List<VLink> mList = new ArrayList<VLink>();
	StringBuilder builder = new StringBuilder();
	VLink mLink;

	public VLinkHandler() {
		mList = new ArrayList<VLink>();
	}

	public List<VLink> getValues() {
		return mList;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// A new link tag replaces any link still open.
		if (localName.equals("link")) {
			mLink = new VLink();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// End tags outside a link are ignored, so top-level text never reaches a VLink.
		if (mLink != null) {
			if (localName.equals("link_id")) {
				// An empty or non-numeric link_id makes Integer.parseInt throw
				// NumberFormatException, stopping the parse.
				mLink.id = Integer.parseInt(builder.toString());
			} else if (localName.equals("text")) {
				mLink.title = builder.toString();
			} else if (localName.equals("android_link")) {
				mLink.androidLink = builder.toString();
			} else if (localName.equals("ios_link")) {
				mLink.iosLink = builder.toString();
			} else if (localName.equals("ios_break_link")) {
				mLink.iosBreakLink = builder.toString();
			} else if (localName.equals("web_link")) {
				mLink.webLink = builder.toString();
			} else if (localName.equals("link")) {
				mList.add(mLink);
				mLink = null;
			}
		}
	}
}
