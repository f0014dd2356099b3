/*
 * Refreshes the counters and favorite flag of one existing VBlog from an XML response and records
 * whether any field actually changed. Each counter is taken only from its first element, guarded
 * by a flag that is never reset, so one instance serves one parse.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.VBlog;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBlogCountHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	VBlog vBlog;

	boolean changed;
	boolean collect = true;
	boolean tran = true;
	boolean comm = true;
	boolean like = true;
	boolean play = true;

	/**
	 * vBlog must be non-null, because every matched tag reads or writes it.
	 */
	public VBlogCountHandler(VBlog vBlog) {
		this.vBlog = vBlog;
	}

	public boolean isChange() {
		return changed;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		builder.setLength(0);
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// 每条只取第一个
		if (collect && localName.equals("favorites")) {
			if (vBlog.favorites != Integer.parseInt(builder.toString())) {
				vBlog.favorites = Integer.parseInt(builder.toString());
				changed = true;
			}
			collect = false;
		} else if (tran && localName.equals("trans")) {
			// The first trans tag is consumed, but its value is not stored.
			tran = false;
		} else if (comm && localName.equals("comment")) {
			if (vBlog.comments != Integer.parseInt(builder.toString())) {
				vBlog.comments = Integer.parseInt(builder.toString());
				changed = true;
			}
			comm = false;
		} else if (like && localName.equals("praise")) {
			// Likes only ever grow: a stored 10 with praise 8 stays 10 and unchanged, while praise
			// 12 sets 12 and marks a change.
			if (vBlog.likes < Integer.parseInt(builder.toString())) {
				vBlog.likes = Integer.parseInt(builder.toString());
				changed = true;
			}
			like = false;
		} else if (play && localName.equals("playback")) {
			if (vBlog.plays != Integer.parseInt(builder.toString())) {
				vBlog.plays = Integer.parseInt(builder.toString());
				changed = true;
			}
			play = false;
		} else if (localName.equals("fav")) {
			boolean curr = false;
			if ("1".equals(builder.toString())) {
				curr = true;
			}
			if (curr != vBlog.collected) {
				vBlog.collected = curr;
				changed = true;
			}
		}
	}
}
