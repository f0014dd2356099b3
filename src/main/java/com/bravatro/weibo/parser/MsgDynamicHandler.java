/*
 * Parses action records from SAX callbacks into MsgDynamic objects, each with a host user and an
 * array of icon bodies. Which field an end tag fills depends on what is open: inside the user
 * element tags go to the host user, inside msg_list they go to the current IconBody, and otherwise
 * the action end tag appends the record. init must run first to create the buffer, list and
 * reusable body list.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Base;
import com.bravatro.weibo.model.IconBody;
import com.bravatro.weibo.model.MsgDynamic;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MsgDynamicHandler extends AbstractHandler {
	StringBuilder builder ;
	List<MsgDynamic> mList;
	MsgDynamic action;
	LinkedList<IconBody>ls ;
	IconBody tiny;
	List<IconBody> lsBodys;
	Base hostUser;
	
	@Override
	public void init(){
		builder = new StringBuilder();
		mList = new ArrayList<MsgDynamic>();
		ls = new LinkedList<IconBody>();
	}
	
	@Override
	public void setValues(List<?> values){
		if(values.size()>0 && values.get(0) instanceof MsgDynamic)
			mList = (List<MsgDynamic>) values;
	}
	public List<MsgDynamic> getValues(){
		return mList;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if(action==null){
			if(localName.equals("action"))
				action = new MsgDynamic();
		}else if(action.hostUser==null && localName.equals("user")){
			hostUser = new Base();
			action.hostUser = hostUser;
		}else if(lsBodys==null && localName.equals("msg_list")){
			// The same LinkedList is reused for every action; it is cleared here and copied into
			// an array when msg_list ends.
			ls.clear();
			lsBodys = ls;
			tiny = new IconBody();
		}
		builder.setLength(0);
	}

	
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(action==null)
			return;
		if(action.type==0 && localName.equals("msg_type")){
			// Taking the value modulo 8 keeps a non-negative type in 0..7, for example 10 becomes
			// 2, before it is used as a table index.
			action.type = Integer.parseInt(builder.toString())%8;
		}else if(hostUser!=null){
			if(hostUser.uid==0 && localName.equals("user_id")){
				hostUser.uid = Long.parseLong(builder.toString());
			}else if(hostUser.nickName==null && localName.equals("screen_name")){
				hostUser.nickName = builder.toString();
			}else if(action.timeAt==0 &&  localName.equals("action_time")){
				action.timeAt = Long.parseLong(builder.toString());
			}else if(action.count==0 && localName.equals("count")){
				action.count = Integer.parseInt(builder.toString());
			}else if(localName.equals("user")){
				hostUser = null;
			}
		}else if(tiny!=null){
			if(tiny.id == 0 && localName.equals("id")){
				tiny.id = Long.parseLong(builder.toString());
			}else if(tiny.img==null && localName.equals("image")){
				tiny.img = builder.toString();
			}else if(localName.equals("msg")){
				tiny.type = MsgDynamic.ICON_TINY_TYPE_2_TYPE[action.type];
				lsBodys.add(tiny);
				tiny = new IconBody();
			}else if(localName.equals("msg_list")){
				// Copying into an array lets the shared list be cleared for the next action
				// without touching this one.
				IconBody[] bs = new IconBody[lsBodys.size()];
				lsBodys.toArray(bs);
				action.tinys = bs;
				tiny = null;
				lsBodys = null;
			}
		}else if(localName.equals("action")){
			mList.add(action);
			action = null;
		}
	}
}
