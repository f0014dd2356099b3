/*
 * Builds Library records from SAX callbacks by first collecting text per tag name. Each start tag
 * empties the buffer, each end tag with non-empty text stores it in a map under its local name,
 * and the library end tag turns the map into a Library, keeps it only if both ids are positive,
 * and clears the map for the next record.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Library;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LibraryHandler extends DefaultHandler{
	StringBuilder builder = new StringBuilder();
	HashMap<String,String> map = new HashMap<String,String>();
	List<Library> mList = new ArrayList<Library>();
	Library library;
	public LibraryHandler(){
	}

	public List<Library> getValues(){
		return mList;
	}
	
	/**
	 * Returns the last Library built, even one that was not added to the list, or null before any
	 * library end tag.
	 */
	public Library getLibrary(){
		return library;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		builder.setLength(0);
	}


	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		
		// child values are collected by tag name until the closing library tag
		if(localName.equals("library")){
			library = new Library();
			parse();
			if(library.uid>0 && library.lid>0)
				mList.add(library);
		}else if(builder.length()>0){
			// A repeated tag name overwrites the earlier value, so only the last one per library
			// is used; empty elements are never stored.
			map.put(localName, builder.toString());
		}
	}
	
	private void parse(){
		String tmp = map.get("user_id");
		if(tmp!=null)
			library.uid = Long.parseLong(tmp);
		tmp = map.get("library_id");
		if(tmp!=null)
			library.lid = Long.parseLong(tmp);
		library.admins = map.get("admin");
		library.nickName = map.get("screen_name");
		library.profile = map.get("user_image");
		library.lname = map.get("library_name");
		library.ldes = map.get("library_des");
		library.lSplash = map.get("library_splash");
		library.profileImgID = map.get("library_splash_id");
		// enable must be "1" while commit must be "true"; any other text, or a missing tag, gives
		// false.
		library.ableCommit = "1".equals(map.get("enable"));
		library.commited = "true".equals(map.get("commit"));
		library.tag = map.get("library_tag");
		library.passStyle = map.get("library_accept");
		library.deliverStyle = map.get("library_capture");
		library.deliverTopic = map.get("library_capture_rule");
		library.gameApk = map.get("game_apk");
		tmp = map.get("library_splash_default");
		if(tmp!=null)
			library.lSplashDefaultType = Integer.parseInt(tmp);
		
		tmp = map.get("fans_count");
		if(tmp!=null)
			library.fansCount = Integer.parseInt(tmp);
		
		tmp = map.get("library_count");
		if(tmp!=null)
			library.vCount = Integer.parseInt(tmp);
		
		tmp = map.get("hot_count");
		if(tmp!=null)
			library.hotCount = Integer.parseInt(tmp);
		
		tmp = map.get("elite_count");
		if(tmp!=null)
			library.eliteCount = Integer.parseInt(tmp);
		
		tmp = map.get("relation");
		if(tmp!=null)
			library.relation = Short.parseShort(tmp);

		// Clearing here keeps one library's values from carrying into the next, for example a
		// fans_count that the next record omits.
		map.clear();
	}
}
