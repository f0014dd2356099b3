/*
 * Fills a single UPrivate from four privacy elements, passing each element's text to getScope and
 * storing the result in the matching scope field. The object exists from construction, so an
 * element missing from the document leaves its field at the value UPrivate starts with. A repeated
 * element overwrites the earlier value. Nesting is not tracked, so these names are read wherever
 * they appear.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.UPrivate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UPrivateHandler extends DefaultHandler
{
	StringBuilder builder = new StringBuilder();
	UPrivate uPrivate = new UPrivate();
	
	public UPrivate getUPrivate(){
		return uPrivate;	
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
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if (localName.equals("showFriend"))
		{
			uPrivate.friendScope = uPrivate.getScope(builder.toString());
		} else if (localName.equals("lockBlogComment"))
		{
			uPrivate.commentScope = uPrivate.getScope(builder.toString());
		} else if (localName.equals("lockTrans"))
		{
			uPrivate.rehandScope = uPrivate.getScope(builder.toString());
		} else if (localName.equals("lockMessage"))
		{
			uPrivate.msgScope = uPrivate.getScope(builder.toString());
		} 
	}

}
