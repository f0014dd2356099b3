/*
 * Collects notification counters into one DynamicInfo. Every closing tag stores its text in map
 * under the tag name. Only when the document ends does parse read the known keys and fill the
 * counts array, the task count, the mall update time and the play-log flag, so getValue is
 * complete only after endDocument.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.DynamicInfo;

import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DynamicinfoHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	DynamicInfo dynamicInfo;
	/**
	 * Keyed by local tag name, so a repeated tag keeps only its last text.
	 */
	HashMap<String, String> map = new HashMap<String, String>();

	public DynamicinfoHandler() {
		dynamicInfo = new DynamicInfo();
	}

	public DynamicInfo getValue() {

		return dynamicInfo;
	}

	private void parse() {
		String tmp = map.get("comment_me_count");
		// A missing key counts as 0, but an empty or non-numeric value that is present makes
		// parseInt throw.
		dynamicInfo.counts[DynamicInfo.NOTICE_COMMENT] = Integer
				.parseInt(tmp == null ? "0" : tmp);

		tmp = map.get("message_to_me_count");
		dynamicInfo.counts[DynamicInfo.NOTICE_LETTER] = Integer
				.parseInt(tmp == null ? "0" : tmp);

		tmp = map.get("friend_count");
		dynamicInfo.counts[DynamicInfo.NOTICE_FRIEND_REQUEST] = Integer
				.parseInt(tmp == null ? "0" : tmp);

		tmp = map.get("follow_new_blog");
		dynamicInfo.counts[DynamicInfo.NOTICE_BLOG] = Integer
				.parseInt(tmp == null ? "0" : tmp);
		
		tmp = map.get("notice_count");
		dynamicInfo.counts[DynamicInfo.NOTICE_SECRE] = Integer
				.parseInt(tmp == null ? "0" : tmp);

		tmp = map.get("message_dynamic");
		dynamicInfo.counts[DynamicInfo.NOTICE_DYNAMIC] = Integer
				.parseInt(tmp == null ? "0" : tmp);
		tmp = map.get("message_stranger");
		dynamicInfo.counts[DynamicInfo.NOTICE_LETTER_STRANGE] = Integer
				.parseInt(tmp == null ? "0" : tmp);
		tmp = map.get("message_like_tansmit");
		dynamicInfo.counts[DynamicInfo.NOTICE_LIKE_REHAND] = Integer.parseInt(tmp == null ? "0" : tmp);

		tmp = map.get("mention_me_count");
		dynamicInfo.counts[DynamicInfo.NOTICE_ATME] = Integer.parseInt(tmp == null ? "0" : tmp);

		//每日任务开关打开
		if (Prefers.getPrefers().isTrue("103TC", true)){
			tmp = map.get("daily_task");
			if (tmp != null)
				dynamicInfo.taskCount = Integer.parseInt(tmp);
		}
		
		//商城新上架时间
		tmp = map.get("mall_new");
		if (tmp != null){
			// The value is divided by 1000 before narrowing to int, so 1500000000000 becomes
			// 1500000000.
			dynamicInfo.setMallUpdate((int)(Long.parseLong(tmp)/1000));
		}
		
		tmp = map.get("act_able");
		// Play logging is on only when act_able contains 25:1, as in "3:0,25:1"; a missing key
		// turns it off.
		if (tmp != null && tmp.contains("25:1")){
			dynamicInfo.isSubmitPlayLog = true;
		}else{
			dynamicInfo.isSubmitPlayLog = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		builder.setLength(0); // clear the stringbuffer
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		map.put(localName, builder.toString());

	}

	@Override
	public void endDocument() throws SAXException {
		// Parsing waits until here so that keys can arrive in any order.
		parse();
		super.endDocument();
	}
}
