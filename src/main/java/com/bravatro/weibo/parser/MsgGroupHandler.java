/*
 * Parses notice groups from SAX callbacks into MsgGroup items. A msg start tag opens a group, end
 * tags fill it from the buffered text, and the msg end tag appends it. Letter-type groups read
 * icon, text and user id, while other types get a drawable resource chosen by getImgRes. init must
 * run before parsing.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.R;
import com.bravatro.weibo.model.DynamicInfo;
import com.bravatro.weibo.model.MsgGroup;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class MsgGroupHandler extends AbstractHandler {
	StringBuilder builder ;
	List<MsgGroup> mList;
	MsgGroup group;
	

	@Override
	public void init(){
		builder = new StringBuilder();
		mList = new ArrayList<MsgGroup>();
	}
	
	@Override
	public void setValues(List<?> values){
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
		if(group==null && localName.equals("msg")){
			group = new MsgGroup();
			group.count = -1; //count是非必选
		}
		builder.setLength(0);
	}

	
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(group==null)
			return;
		// While type is still 0 only the type tag is handled, so tags before it are dropped; a
		// type above NOTICE_MAX_BOUND is set back to 0, so a later type tag is read again.
		if(group.type==0){
			if(localName.equals("type")){
				group.type = Integer.parseInt(builder.toString());
				if(group.type>DynamicInfo.NOTICE_MAX_BOUND) //group.type is defined in xml
					group.type = 0;
			}
		}else if(group.count==-1 && localName.equals("count")){
			group.count = Integer.parseInt(builder.toString());
		}else if(group.nickName==null && localName.equals("title")){
			group.nickName = builder.toString();
		}else if(group.timeAt==0 && localName.equals("time_at")){
			group.timeAt = Long.parseLong(builder.toString());
		}else if(group.type==DynamicInfo.NOTICE_LETTER){
			if(group.profile==null && localName.equals("icon")){
				group.profile = builder.toString();
			}else if(group.txt==null && localName.equals("txt")){
				group.txt = builder.toString();
			}else if(group.uid==0 && localName.equals("umsg_uid")){
				group.uid = Long.parseLong(builder.toString());
			}else if(localName.equals("msg")){
				// A count that never appeared is still -1 here and is stored as 0.
				if(group.count<0)
					group.count = 0;
				mList.add(group);
				group = null;
			}
		}else if(localName.equals("msg")){
			group.imgRes = getImgRes(group.type);
			if(group.count<0)
				group.count = 0;
			mList.add(group);
			group = null;
		}
	}
	
	/**
	 * Maps a notice type to its drawable resource id; a type with no case yields 0.
	 */
	private int getImgRes(int type){
		int res=0;
		switch (type) {
		case DynamicInfo.NOTICE_FRIEND_REQUEST:
			res = R.drawable.msg_friend_req;
			break;
		case DynamicInfo.NOTICE_COMMENT:
			res = R.drawable.msg_comment;
			break;
		case DynamicInfo.NOTICE_LIKE_REHAND:
			res = R.drawable.msg_like_trans;
			break;
		case DynamicInfo.NOTICE_SECRE:
			res = R.drawable.msg_sec;
			break;
		case DynamicInfo.NOTICE_DYNAMIC:
			res = R.drawable.msg_dynamic;
			break;
		case DynamicInfo.NOTICE_LETTER_STRANGE:
			res = R.drawable.msg_letter_strange;
			break;
		case DynamicInfo.NOTICE_ATME:
			res = R.drawable.msg_at;
			break;
		}
		return res;
	}
}
