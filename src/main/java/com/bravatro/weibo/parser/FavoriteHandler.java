/*
 * Parses favorite entries from XML with SAX into a list of VBlog objects. Character data collects
 * in a shared builder that is cleared at each element start, so each end tag reads the text of its
 * own leaf element. Child tags fill the open VBlog, and the closing favorite tag appends it and
 * starts over.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.VBlog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FavoriteHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	List<VBlog> mList = new ArrayList<VBlog>(16);
	VBlog blog;

	public List<VBlog> getFavorites() {
		return mList;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// A favorite start while one is already open does not replace it, and tags outside a
		// favorite are ignored.
		if (blog == null && localName.equals("favorite")) {
			blog = new VBlog();
		}
		builder.setLength(0);
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (blog != null) {
			if (localName.equals("user_id")) {
				// Numeric tags throw NumberFormatException on empty or non-numeric text, which
				// stops the parse.
				blog.uid = Long.parseLong(builder.toString());
			} else if (localName.equals("screen_name")) {
				blog.nickName = builder.toString();
			} else if (localName.equals("videoblog_id")) {
				blog.vId = Long.parseLong(builder.toString());
			} else if (localName.equals("content")) {
				blog.des = builder.toString();
			} else if (localName.equals("created_at")) {
				blog.timeAt = Long.parseLong(builder.toString());
			} else if (localName.equals("visibility")) {
				blog.visibility = Integer.parseInt(builder.toString());
			} else if (localName.equals("favorites")) {
				blog.favorites = Integer.parseInt(builder.toString());
			} else if (localName.equals("comment")) {
				blog.comments = Integer.parseInt(builder.toString());
			} else if (localName.equals("favorite")) {
				mList.add(blog);
				blog = null;
			}
		}
	}
}
