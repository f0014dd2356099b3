/*
 * Builds the square's item list from a SAX stream and sets grid sizes in static fields of
 * SquareItem. Each item element opens a SquareItem that its child elements fill. A cols element
 * outside any item sets the column count, and the first qualifying item position sets the row
 * count. getValue sorts the list in place before returning it, so it belongs after parsing ends.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.model.SquareItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**广场*/
public class SquareHandler extends DefaultHandler
{

	SquareItem item;
	StringBuilder builder = new StringBuilder();
	List<SquareItem> mList = new ArrayList<SquareItem>();
	/**
	 * Stays 6 until a cols element is read, and the row check reads it, so cols must come before
	 * the items for that check to use the parsed value.
	 */
	short cols = 6;
	boolean toGetRows = true;
	
	public List<SquareItem> getValue()
	{
		Collections.sort(mList);
		return mList;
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
		if (localName.equals("item"))
		{
			item = new SquareItem();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if (item != null)
		{
			if (localName.equals("type"))
			{
				item.type = builder.toString();
			} else if (localName.equals("id"))
			{
				if(builder.length()>0){
					item.serverID = Integer.parseInt(builder.toString());
				}
			} else if (localName.equals("subtype"))
			{
				item.subType = builder.toString();
			} else if (localName.equals("param"))
			{
				item.param = builder.toString();
			} else if (localName.equals("logo"))
			{
				if( builder.length()>0){
					// Several logos are separated by semicolons.
					item.logos = builder.toString().split(";");
				}
			} else if (localName.equals("title"))
			{
				item.title = builder.toString();
			} else if (localName.equals("show")){
				// Any text other than "0", including empty text, turns the title on.
				item.showTile = !"0".equals(builder.toString());
			}else if (localName.equals("postion"))
			{
				item.location = builder.toString();
				//1,1,4,4
				String [] locs = item.location.split(",");
				// Needs at least four comma-separated integers; any beyond the fourth are ignored.
				for(int i=0;i<4;i++){
					item.locationInt[i] = Integer.parseInt(locs[i]);
				}
				// Only the first item whose third value equals cols/3 and whose fourth value is
				// positive sets SquareItem.rows. cols/3 is integer division, so 6 gives 2. After
				// that, toGetRows is false and later items are skipped.
				if (toGetRows && item.locationInt[2] == cols / 3 && item.locationInt[3] > 0) {
					SquareItem.rows = item.locationInt[3];
					toGetRows = false;
				}
			}
			else if(localName.equals("edit")){
				item.editAble = "1".equals(builder.toString());
			} else if (localName.equals("item"))
			{
				if(MyEnvironment.API_LEVEL<11 && "LIVE_COLUMN".equals(item.subType)){
					//API 11 以下系统不显示直播频道，以空项占位
					SquareItem itemNull = new SquareItem();
					itemNull.type = "null";
					itemNull.location = item.location;
					itemNull.locationInt = item.locationInt; 
					// The placeholder shares the locationInt array with the item it replaces. If
					// that item had no location, it is dropped with no placeholder.
					item = item.location==null?null:itemNull;
				}
				if(item!=null){
					mList.add(item);
				}
				item = null;
			}
		} else if (localName.equals("cols"))
		{
			cols = Short.parseShort(builder.toString());
			// A count below 1 falls back to 6; non-numeric text makes parseShort throw.
			if (cols < 1) {
				cols = 6;
			}
			SquareItem.cols = cols;
		}
		
	}

}
