/*
 * Builds a list of group chat messages from SAX callbacks. Each message start tag creates a fresh
 * GroupChat, characters fills a shared text buffer that every start tag empties, and each end tag
 * copies that text into the matching field; the message end tag appends the chat to the list that
 * getValues and getCount expose.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.GroupChat;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GroupChatHandler extends DefaultHandler implements DataHadler{
	StringBuilder builder = new StringBuilder();
	List<GroupChat> mList = new ArrayList<GroupChat>(16);
	/**
	 * Set back to true at each message start and cleared by the first message_type end tag; the
	 * text of that tag is not stored anywhere.
	 */
	boolean mTypeNotReaded = true;
	GroupChat mChat;
	public GroupChatHandler(){
		
	}
	public List<GroupChat> getValues(){
		return mList;
	}
	
	@Override
	public int getCount(){
		return mList.size();
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if(localName.equals("message")){
			mChat = new GroupChat();
			mTypeNotReaded = true;
		}
		builder.setLength(0);
	}

	
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(mChat == null)
			return;
		// Each field is taken only while it still holds its default, so the first matching tag in
		// a message wins; an empty user_id gives 0 instead of a parse error.
		if(mChat.uid==0 && localName.equals("user_id")){
			mChat.uid = builder.length()>0? Long.parseLong(builder.toString()) : 0;
		}else if(mChat.profile==null && localName.equals("user_image")){
			mChat.profile = builder.toString();
		}else if(mChat.nickName==null && localName.equals("screen_name")){
			mChat.nickName = builder.toString();
		}else if(mTypeNotReaded &&  localName.equals("message_type")){
			mTypeNotReaded = false;
		}

		// A separate chain, so a tag is tested here even when the chain above already matched it.
		if(mChat.id==0 && localName.equals("message_id")){
			mChat.id = Long.parseLong(builder.toString());
		}else if(mChat.timeAt==0 && localName.equals("create_at")){
			mChat.timeAt = Long.parseLong(builder.toString());
		}else if(mChat.txt == null && localName.equals("text")){
			mChat.txt = builder.toString();
		}else if(localName.equals("message")){
			mList.add(mChat);
		}
	}
}
