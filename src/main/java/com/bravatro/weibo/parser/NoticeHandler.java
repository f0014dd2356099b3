/*
 * Parses notices from SAX callbacks into a list of Notice. Each notice start tag opens a new
 * record, replacing any one still open, and every matching end tag overwrites its field with the
 * buffered text, so the last occurrence in a notice wins; the notice end tag appends it and clears
 * the slot.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Notice;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

	public class NoticeHandler  extends DefaultHandler {
		StringBuilder builder = new StringBuilder();
		List<Notice> mList = new ArrayList<Notice>();
		Notice notice;
		
		public List<Notice> getValue(){
			return mList;
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			builder.append(ch, start, length);
		}
		 
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			if(localName.equals("notice")){
				notice = new Notice();
			}
			builder.setLength(0);
		}
		
		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if(notice==null)
				return;
			if(localName.equals("type")){
				// An empty type keeps the earlier value instead of failing to parse.
				if(builder.length()>0)
					notice.type = Integer.parseInt(builder.toString());
			}else if(localName.equals("notice_id")){
				notice.noticeID = builder.toString();
			}else if(localName.equals("user_id")){
				// user_id and create_at are parsed directly, so empty text there throws
				// NumberFormatException.
				notice.uid = Long.parseLong(builder.toString());
			}else if(localName.equals("request_id")){
				notice.requestID = builder.toString();
			}else if(localName.equals("screen_name")){
				notice.nickName = builder.toString();
			}else if(localName.equals("notice_des")){
				notice.des = builder.toString();
			}else if(localName.equals("user_image")){
				notice.profile = builder.toString();
			}else if(localName.equals("create_at")){
				notice.timeAt = Long.parseLong(builder.toString());
				
			}else if(localName.equals("url")){
				notice.url = builder.toString();
			}else if(localName.equals("topic")){
				notice.topic = builder.toString();
			}else if(localName.equals("request_param")){
				// Comma-separated text becomes an array, for example "a,b" gives two entries;
				// empty text gives one empty entry.
				notice.params = builder.toString().split(",");
			}else if(localName.equals("notice")){
				mList.add(notice);
				notice = null;
			}
		}
}
