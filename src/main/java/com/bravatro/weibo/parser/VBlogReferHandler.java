/*
 * Opens a VBlogRefer on a video start tag, sets its fields from the leaf end tags inside it, and
 * appends it to mList when the video closes.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.VBlogRefer;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBlogReferHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	VBlogRefer blog;
	List<VBlogRefer> mList = new ArrayList<VBlogRefer>();
	
	public List<VBlogRefer> getValue(){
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
		if (blog == null) {
			if (localName.equals("video"))
				blog = new VBlogRefer();
		}  
		
		builder.setLength(0);	
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (blog != null) {
			// Each field is taken only while still at its default, so a repeated element keeps the
			// first value.
			if (blog.type == null && localName.equals("type")) {
				blog.type = builder.toString();
			} else if (blog.vid == 0 && localName.equals("vid")) {
				// An empty vid discards the entry; with blog null, the rest of that video's tags
				// are ignored and it never reaches mList.
				if (builder.length() == 0)
					blog = null;
				else blog.vid = Long.parseLong(builder.toString());
			} else if (blog.vlen == 0 && localName.equals("vlen")) {
				if (builder.length() > 0)
					blog.vlen = Integer.parseInt(builder.toString());
			} else if (blog.vimg == null && localName.equals("vimg")) {
				blog.vimg = builder.toString();
			} else if (blog.uid == 0 && localName.equals("uid")) {
				// uid and time have no empty check, so empty text makes Long.parseLong throw
				// NumberFormatException.
				blog.uid = Long.parseLong(builder.toString());
			} else if (blog.nickName == null && localName.equals("nick")) {
				blog.nickName = builder.toString();
			} else if (blog.des == null && localName.equals("txt")) {
				blog.des = builder.toString();
			} else if (blog.timeRefer == 0 && localName.equals("time")) {
				blog.timeRefer = Long.parseLong(builder.toString());
			} else if (localName.equals("video")) {
				mList.add(blog);
				blog = null;
			} 
		} 
	}

}
