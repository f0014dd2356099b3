/*
 * Parses push notifications from SAX callbacks into a list of NoticePush. A push start tag opens a
 * record only when none is open, end tags copy buffered text into its fields, and the push end tag
 * appends it.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.NoticePush;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PushHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<NoticePush> mList = new ArrayList<NoticePush>();
	NoticePush notific;
	
	public List<NoticePush> getValue(){
		return mList;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}
	 
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if(notific==null && localName.equals("push")){
			notific = new NoticePush();
		}
		builder.setLength(0);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if(notific==null)
			return;
		if(localName.equals("id")){
			// id is parsed as an int, so empty or non-numeric text throws NumberFormatException.
			notific.id = Integer.parseInt(builder.toString());
		}else if(localName.equals("type")){
			notific.type = builder.toString();
		}else if(localName.equals("desc")){
			notific.desc = builder.toString();
		}else if(localName.equals("param")){
			// Parameters are separated by semicolons, for example "x;y" gives two entries.
			notific.param = builder.toString().split(";");
		}else if(localName.equals("push")){
			mList.add(notific);
			notific = null;
		}
	}
}
