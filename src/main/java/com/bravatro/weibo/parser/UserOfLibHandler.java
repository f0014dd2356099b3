/*
 * Parses user elements into UserGeneral objects and exposes them through getValues and the
 * DataHadler count. Child text is gathered into map by local name while a user is open. When the
 * user element closes, parse copies it into the object, including type and all four counts. A user
 * is kept only if its uid is positive, so a record without user_id is dropped.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.UserGeneral;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UserOfLibHandler extends DefaultHandler implements DataHadler
{
	StringBuilder builder = new StringBuilder();
	UserGeneral userGeneral;
	
	List<UserGeneral> mList = new ArrayList<UserGeneral>(16);
	HashMap<String,String > map = new HashMap<String , String >();
		
	public List<UserGeneral> getValues()
	{
		return mList;
	}
	

	@Override
	public int getCount()
	{
		return mList.size();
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
		if (userGeneral == null && localName.equals("user"))
		{
			userGeneral = new UserGeneral();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if (userGeneral != null)
		{
			if (localName.equals("user"))
			{
				parse();
				if (userGeneral.uid > 0)
				{
					mList.add(userGeneral);
				}
				userGeneral = null;
			} else
			{
				// Empty elements are not stored, so the matching field keeps its UserGeneral
				// default instead of reaching a number parse.
				if (builder.length() > 0)
				{
					map.put(localName, builder.toString());
				}
			}
		}
	}

	private void parse()
	{
		String str = map.get("user_id");
		if (str != null)
		{
			userGeneral.uid = Long.parseLong(str);
		}
		userGeneral.nickName = map.get("screen_name");
		userGeneral.profile = map.get("user_image");
		userGeneral.des = map.get("user_des");
		str = map.get("type");
		if (str != null)
		{
			userGeneral.type = Integer.parseInt(str);
		}
		str = map.get("sex");
		if (str != null)
		{
			userGeneral.sex = Integer.parseInt(str);
		}
		str = map.get("level");
		if (str != null)
		{
			// Scaled by ten and truncated: a level of "3.0" gives 30.
			userGeneral.verifyType = (int) (Float.parseFloat(str) * 10);
		}
		str = map.get("video_count");
		if (str != null)
		{
			userGeneral.video_count = Integer.parseInt(str);
		}
		str = map.get("friend_count");
		if (str != null)
		{
			userGeneral.friend_count = Integer.parseInt(str);
		}
		str = map.get("fellow_count");
		if (str != null)
		{
			userGeneral.attention_count = Integer.parseInt(str);
		}
		str = map.get("fans_count");
		if (str != null)
		{
			userGeneral.fans_count = Integer.parseInt(str);
		}
		// Emptied after each user so the next record starts with no values.
		map.clear();
	}

}
