/*
 * Parses video elements into VBlog objects, where each video may nest one video_source describing
 * a source blog. Leaf text goes into mapNow for the outer video and into mapSrc while a source is
 * open; the closing tags hand each map to mapToBlog. A dest_id seen outside any video is kept as a
 * carrier and stamped onto every blog by getValues. setAttachParseKey must be called before
 * parsing for xmlAttach to be filled.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.clientService.AdJobber;
import com.bravatro.weibo.model.VBlog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBlogHandler extends DefaultHandler implements DataHadler
{

	@Override
	public int getCount() {
		return mList.size();
	}

	List<VBlog> mList = new ArrayList<VBlog>(16);
	StringBuilder builder = new StringBuilder();
	VBlog blog, blogSrc;
	Map<String, String> mapNow = new HashMap<String, String>();
	Map<String, String> mapSrc = new HashMap<String, String>();
	String attachKey;
	String carrier;
	
	public List<VBlog> getValues() {
		// The carrier is stamped and the ad check runs once; clearing it makes later calls return
		// the list unchanged.
		if (carrier != null) {
			for (int i=0, j = mList.size(); i<j; i++)
				mList.get(i).carrier = carrier;
			
			AdJobber.getThis().checkCarrierAd(carrier);
			
			carrier = null;
		}
		return mList;
	}
	
	public void setAttachParseKey(String key) {
		attachKey = key;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (blog == null) {
			if (localName.equals("video"))
				blog = new VBlog();
		}  else if (blog.blogSrc == null && localName.equals("video_source")) {
			blogSrc = new VBlog();
			blog.blogSrc = blogSrc;
		} 
		
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (blog != null) {
			// While a source is open, every leaf goes to mapSrc, so source fields never mix with
			// the outer blog's.
			if (blogSrc != null) {
				if (localName.equals("video_source")) {
					mapToBlog(blogSrc, mapSrc, attachKey);
					blogSrc = null;
				} else if (builder.length() > 0){
					mapSrc.put(localName, builder.toString());
				}
			} else if (localName.equals("video")) {
				mapToBlog(blog, mapNow, attachKey);
				mList.add(blog);
				
				// A source with nonzero visibility hides the outer blog's cover and video URL;
				// this runs after mapToBlog so those values are not set again.
				if (blog.blogSrc != null && blog.blogSrc.visibility != 0) {
					blog.vProfile = null;
					blog.videoUrl = null;
				}
				blog = null;
			} else if (builder.length() >0){
				mapNow.put(localName, builder.toString());
			}
		} else  if (localName.equals("dest_id") && builder.length() > 0) {
			carrier = builder.toString();
		}

	}
	/**
	 * Removes each known key and sets the matching field; a missing key sets string fields to null
	 * but leaves numeric fields unchanged. Non-numeric text makes the parse calls throw
	 * NumberFormatException.
	 */
	public static void mapToBlog(VBlog blog, Map<String, String> map, String attachKey) {
		String value = map.remove("user_id");
		if (value != null)
			blog.uid = Long.parseLong(value);
		blog.nickName = map.remove("screen_name");
		blog.profile = map.remove("user_image");
		
		value = map.remove("level");
		if (value != null)
			blog.verifyType = (int)(10 * Float.parseFloat(value));
		
		value = map.remove("videoblog_id");
		if (value != null)
			blog.vId = Long.parseLong(value);
		
		blog.videoUrl = map.remove("videoblog_url");
		blog.des = map.remove("content");
		blog.desEdit = map.remove("note");
		
		value = map.remove("visibility");
		if (value != null)
			blog.visibility = Integer.parseInt(value);
		
		value = map.remove("audit");
		if (value != null)
			blog.audit = Integer.parseInt(value);
		
		blog.clientDes = map.remove("client_des");
		
		value = map.remove("created_at");
		if (value != null)
			blog.timeAt = Long.parseLong(value);
		
		value = map.remove("videoblog_len");
		if (value != null)
			blog.duration = Integer.parseInt(value);
		
		blog.vProfile = map.remove("splash");
		
		value = map.remove("comment");
		if (value != null)
			blog.comments = Integer.parseInt(value);
		
		value = map.remove("playback");
		if (value != null)
			blog.plays = Integer.parseInt(value);
		value = map.remove("rotation");
		if (value != null)
			blog.rotate = Integer.parseInt(value);
		
		value = map.remove("praise");
		if (value != null)
			blog.likes = Integer.parseInt(value);
		blog.lbs = map.remove("lbs_text");
		blog.linkTxt = map.remove("link_txt");
		blog.linkUrl = map.remove("link_href");
		
		value = map.remove("gene");
		if (value != null)
			blog.gene = Integer.parseInt(value);
		
		// sharing disabled is kept as a flag bit in gene
		value = map.remove("share");
		// This runs after gene is read, so the bit is not overwritten; gene "3" with share "0"
		// gives 0x40000003.
		if (value != null && value.equals("0"))
			blog.gene |= 0x40000000;
		
		if (attachKey != null)
			blog.xmlAttach = map.remove(attachKey);
		
		// The maps are reused for every blog, so clearing drops unknown keys that would otherwise
		// reach the next one.
		map.clear();
	}

}
