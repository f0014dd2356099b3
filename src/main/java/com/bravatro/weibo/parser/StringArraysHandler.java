/*
 * Turns repeated records into string arrays whose slots follow the order of the keys passed to the
 * constructor. Opening the head element starts a new array, and closing a key element stores its
 * text in the matching slot. Closing the head element appends the array. A key missing from a
 * record leaves its slot null, and elements outside a record are ignored.
 */
package com.bravatro.weibo.parser;

import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class StringArraysHandler extends DefaultHandler
{

	StringBuilder builder = new StringBuilder();
	String[] values;
	List<String[]> mList = new LinkedList<String[]>();
	String[] mKeys;
	String mHeadKey;

	public StringArraysHandler(String[] keys, String headKey){
		mKeys = keys;
		mHeadKey = headKey;
	}
	
	public List<String[]> getValues()
	{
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
		if(localName.equals(mHeadKey))
		{
			values = new String[mKeys.length];
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if(values!=null){
			int j = mKeys.length;
			for(int i=0;i<j;i++)
			{
				// Only the first key with this name receives the text.
				if(localName.equals(mKeys[i]))
				{
					values[i]= builder.toString();
					return;
				}
			}
		}
		else{
			return;
		}
		if(localName.equals(mHeadKey)){
			mList.add(values);
			values = null;
		}
	
	}

}
