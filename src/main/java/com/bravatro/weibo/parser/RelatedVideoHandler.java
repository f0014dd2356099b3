/*
 * Collects video and library entries from a SAX stream into one mixed list, in document order.
 * startElement opens a VBlog on a video tag or a Library on a library tag, and endElement fills
 * the open object from its child elements. The object is appended when its own element closes.
 * Character data is buffered per element, and getValues and getCount read the result once parsing
 * is done.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Library;
import com.bravatro.weibo.model.VBlog;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class RelatedVideoHandler extends DefaultHandler implements DataHadler
{
	StringBuilder builder = new StringBuilder();
	VBlog blog;
	Library library;
	/**
	 * Holds VBlog and Library objects side by side, so a caller must check the type of each entry.
	 */
	List<Object> mList = new ArrayList<Object>(10);

	public List<Object> getValues()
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
		// Both null checks mean an open video or library is never replaced by a nested start tag,
		// and a library cannot start inside a video.
		if (blog == null && library == null)
		{
			if (localName.equals("video"))
			{
				blog = new VBlog();
			}else if(localName.equals("library")){
				library = new Library();
			}
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if (blog != null)
		{
			if (localName.equals("videoblog_id"))
			{
				// Empty or non-numeric id text makes parseLong throw, which stops the parse.
				blog.vId = Long.parseLong(builder.toString());
			}else if (localName.equals("splash"))
			{
				blog.vProfile = builder.toString();
				
			}else if( localName.equals("video")){
				mList.add(blog);
				blog = null;
			}
		}
		if(library != null){
			if(localName.equals("library_id")){
				library.lid = Long.parseLong(builder.toString());
			}else if(localName.equals("library_name")){
				library.lname = builder.toString();
			}else if(localName.equals("library_splash")){
				library.lSplash = builder.toString();
			}else if( localName.equals("library")){
				mList.add(library);
				library = null;
			}
		}

	}

}
