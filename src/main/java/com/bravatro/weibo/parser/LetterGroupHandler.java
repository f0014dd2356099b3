/*
 * Parses message groups from SAX callbacks into a list of MsgGroup. init must run before parsing,
 * since it creates the text buffer and list the callbacks use. A message start tag opens a group
 * only when none is open, end tags fill its fields from the buffered text, and the message end tag
 * appends the group and clears the slot for the next one.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.MsgGroup;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LetterGroupHandler extends AbstractHandler {
	StringBuilder builder ;
	List<MsgGroup> mList;
	MsgGroup msgGroup;

	@Override
	public void init(){
		builder = new StringBuilder();
		mList = new ArrayList<MsgGroup>();
	}

	@Override
	public void setValues(List<?> values){
		// Adopts the caller's list only when it is non-empty and starts with a MsgGroup, so new
		// groups are appended to it; otherwise the list from init is kept.
		if(values.size()>0 && values.get(0) instanceof MsgGroup)
			mList = (List<MsgGroup>) values;
		
	}
	public List<MsgGroup> getValues(){
		return mList;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if(msgGroup==null && localName.equals("message")){
			msgGroup = new MsgGroup();
		}
		builder.setLength(0);
	}

	
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// Tags outside a message are ignored. user_id, create_at and count are parsed as numbers,
		// so empty text in them throws NumberFormatException.
		if(msgGroup==null)
			return;
		if(msgGroup.uid==0 && localName.equals("user_id")){
			msgGroup.uid = Long.parseLong(builder.toString());
		}else if(msgGroup.profile==null && localName.equals("user_image")){
			msgGroup.profile = builder.toString();
		}else if(msgGroup.nickName==null && localName.equals("screen_name")){
			msgGroup.nickName = builder.toString();
		}else if(msgGroup.timeAt==0 &&  localName.equals("create_at")){
			msgGroup.timeAt = Long.parseLong(builder.toString());
		}		
		else if(msgGroup.txt == null && localName.equals("text")){
			msgGroup.txt = builder.toString();
		}else if(msgGroup.count==0 && localName.equals("count")){
			msgGroup.count = Integer.parseInt(builder.toString());
		}else if(localName.equals("message")){
			mList.add(msgGroup);
			msgGroup = null;
		}
	}
	
}
