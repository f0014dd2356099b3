/*
 * Collects Comment objects from a comment list reply: one is created at each comment start tag,
 * filled from the text of its child tags, and added at the comment end tag to the list that
 * getList returns.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Comment;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CommentHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<Comment> mList;
	Comment mComment;

	public CommentHandler() {
		mList = new ArrayList<Comment>(16);
	}

	public List<Comment> getList() {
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
		// Each comment start replaces mComment with a fresh object, so fields never carry over
		// between comments.
		if (localName.equals("comment")) { // 每条评论开始
			mComment = new Comment();
		}

		// Emptying at every start tag means each end tag reads only the text written since the
		// latest start tag.
		builder.setLength(0); // clear the stringbuffer
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		// Child tags met before the first comment start are ignored.
		if (mComment != null) {
			if (localName.equals("blog_id")) { // 视频ID
				// Ids and created_at go through Long.parseLong, so empty or non-numeric text
				// throws NumberFormatException.
				mComment.vid = Long.parseLong(builder.toString());
			} else if (localName.equals("user_id")) { // 用户ID
				mComment.uid = Long.parseLong(builder.toString());
			} else if (localName.equals("screen_name")) { // 呢称
				mComment.nickName = builder.toString();
			} else if (localName.equals("user_image")) {// 头像
				mComment.profile = builder.toString();
			} else if (localName.equals("created_at")) {// 发表时间
				mComment.timeAt = Long.parseLong(builder.toString());
			} else if (localName.equals("comment_id")) {// 评论ID
				mComment.commentId = Long.parseLong(builder.toString());
			} else if (localName.equals("text")) { // 评论内容
				mComment.txt = builder.toString();
			} else if (localName.equals("type")) { // 评论类型
				mComment.typeTo = Integer.parseInt(builder.toString());
			} else if (localName.equals("source_text")) { // 原微博内容
				mComment.srcTxt = builder.toString();
			} else if (localName.equals("comment")) { // 每评论结束
				mList.add(mComment);
			}

		}
	}
}
