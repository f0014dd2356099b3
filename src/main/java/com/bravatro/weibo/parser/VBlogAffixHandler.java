/*
 * Builds a list of VBlog entries from the SAX events of video elements that nest comments and
 * user_praise sections. startElement opens a VBlog on a video tag and, inside it, switches into
 * comment or like mode. endElement fills the current Comment or Base, packs each finished section
 * into an array on the blog, and stores every other non-empty leaf in mapNow. When the video
 * closes, VBlogHandler.mapToBlog turns mapNow into blog fields.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.Comment;
import com.bravatro.weibo.model.VBlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBlogAffixHandler extends DefaultHandler implements
		DataHadler {

	@Override
	public int getCount() {
		return mList.size();
	}

	/**
	 * Finished blogs in document order; getValues hands out this same list.
	 */
	List<VBlog> mList = new ArrayList<VBlog>(16);
	StringBuilder builder = new StringBuilder();
	Map<String, String> mapNow = new HashMap<String, String>();
	VBlog blog;
	
	boolean commentStart;
	boolean likeStart;
	Comment comment;
	Base likeUser;
	/**
	 * Reused buffers for the open blog's like users and comments; they are cleared once copied
	 * into the blog's arrays.
	 */
	ArrayList<Base> listUser = new ArrayList<Base>(10);
	ArrayList<Comment> listComment = new ArrayList<Comment>(10);

	public List<VBlog> getValues() {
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
				blog = new VBlog();
		} else if (likeStart) {
			if (localName.equals("user"))
				likeUser =new Base();
		} else if (commentStart) {
			if (localName.equals("comment"))
				comment  = new Comment();
		} else {
			// The length test is a cheap filter before the string compare; these tags only switch
			// mode as children of an open video.
			if (localName.length() == 8 && localName.equals("comments"))
				commentStart = true;
			else if (localName.length() == 11 &&  localName.equals("user_praise"))
				likeStart = true;
		}
		// Resetting here means each leaf's end tag reads only the text gathered since its own
		// start tag.
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (blog != null) {
			if (commentStart) {
				if (comment != null) {
					// Each comment field is taken only while still unset, so a repeated user_id in
					// one comment falls through the chain and is dropped; empty numeric text
					// leaves the field at 0.
					if (comment.uid == 0 && localName.equals("user_id")) {
						if (builder.length() > 0)
							comment.uid = Long.parseLong(builder.toString());
					} else if (comment.nickName == null && localName.equals("screen_name")) {
						comment.nickName = builder.toString();
					} else if (comment.profile == null && localName.equals("user_image")) {
						comment.profile = builder.toString();
					} else if (comment.timeAt == 0 && localName.equals("create_at")) {
						if (builder.length() > 0)
							comment.timeAt = Long.parseLong(builder.toString());
					} else if (comment.commentId == 0 && localName.equals("comment_id")) {
						if (builder.length() > 0)
							comment.commentId = Long.parseLong(builder.toString());
					} else if (comment.txt == null && localName.equals("text")) {
						comment.txt = builder.toString();
					} else if (localName.equals("comment")) {
						listComment.add(comment);
						comment = null;
					}
				} else if (localName.equals("comments")) {
					commentStart = false;
					if (listComment.size() > 0) {
						blog.commentArr = new Comment[listComment.size()];
						listComment.toArray(blog.commentArr);
						listComment.clear();
					}
				}
			} else if (likeStart) {
				if (likeUser != null) {
					if (localName.equals("user_id")) {
						if (builder.length() > 0) {
							likeUser.uid = Long.parseLong(builder.toString());
						}
					} else if (localName.equals("user_image")) {
						likeUser.profile = builder.toString();
					}  else if (localName.equals("user")) {
						listUser.add(likeUser);
						likeUser = null;
					}
				} else if (localName.equals("user_praise")) {
					likeStart = false;
					if (listUser.size() > 0) {
						blog.usersLike = new Base[listUser.size()];
						listUser.toArray(blog.usersLike);
						listUser.clear();
					}
				}
			} else if (localName.equals("video")) {
				// No attach key is passed, and mapToBlog clears mapNow, so leftover keys never
				// reach the next video.
				VBlogHandler.mapToBlog(blog, mapNow, null);
				mList.add(blog);
				blog = null;
			} else if (builder.length() > 0){
				mapNow.put(localName, builder.toString());
			}
		}
	}

}
