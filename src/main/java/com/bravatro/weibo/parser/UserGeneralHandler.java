/*
 * Parses a list of user elements into UserGeneral objects. While a user is open, each child
 * element with non-empty text is stored in map under its local name, and later duplicates
 * overwrite earlier ones. When the user element closes, parse copies the map into the object, and
 * the user is kept only if its uid ended up positive. viewType picks whether the friend and fan
 * counts or the play and like totals are read.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.UserGeneral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserGeneralHandler extends DefaultHandler
{
	public static final int VIEW_NORMAL_COUNT =0;
	public static final int VIEW_LIKE_COUNT = 1;

	StringBuilder builder = new StringBuilder();
	UserGeneral userGeneral;
	/**
	 * Set through setViewType before parsing; it is read only when each user element closes.
	 */
	int viewType = VIEW_NORMAL_COUNT; 
	List<UserGeneral> mList = new ArrayList<UserGeneral>(16);
	HashMap<String,String > map = new HashMap<String , String >();
		
	public List<UserGeneral> getValues()
	{
		return mList;
	}
	
	public void setViewType(int type){
		viewType = type;
	}
	
	/**
	 * Resets the open user, the buffer and the result list so the same handler can parse another
	 * document.
	 */
	public void clear(){
		userGeneral = null;
		builder.setLength(0);
		mList.clear();
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException
	{
		// A nested user element does not replace one that is already open.
		if ((userGeneral == null )&& localName.equals("user")) {
			userGeneral = new UserGeneral();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if(userGeneral !=null )
		{
			if(localName.equals("user")){
				parse();
				if(userGeneral.uid > 0){
					mList.add(userGeneral);
				}
				userGeneral = null;
			}else{
				if(builder.length()>0){
					map.put(localName, builder.toString());
				}
			}
		}
	}

	private void parse() {
		String str = map.get("user_id");
		if(str!=null){
			userGeneral.uid = Long.parseLong(str);
		}
		userGeneral.nickName = map.get("screen_name");
		userGeneral.profile = map.get("user_image");
		userGeneral.des = map.get("user_des");
		
		str = map.get("sex");
		if(str!=null){
			userGeneral.sex =Integer.parseInt(str);
		}
		str = map.get("relation");
		if(str!=null){
			userGeneral.relation = Integer.parseInt(str);
		}
		str = map.get("level");
		if (str != null) {
			// The level is scaled by ten and truncated, so "2.5" becomes 25.
			userGeneral.verifyType = (int) (Float.parseFloat(str) * 10);
		}
		
		if (viewType == VIEW_NORMAL_COUNT) {
			str = map.get("video_count");
			if(str!=null){
				userGeneral.video_count = Integer.parseInt(str);
			}
			str = map.get("friend_count");
			if(str!=null){
				userGeneral.friend_count = Integer.parseInt(str);
			}
			str = map.get("fellow_count");
			if(str!=null){
				userGeneral.attention_count = Integer.parseInt(str);
			}
			str = map.get("fans_count");
			if(str!=null){
				userGeneral.fans_count = Integer.parseInt(str);
			}
		}else{
			//播放数与喜欢数
			str = map.get("play_all");
			if(str!=null){
				userGeneral.play_count = Integer.parseInt(str);
			}
			str = map.get("prise_all");
			if(str!=null){
				userGeneral.like_count = Integer.parseInt(str);
			}
		}
		
		// Clearing here keeps one user's values from carrying over into the next record.
		map.clear();
	}
	
}
