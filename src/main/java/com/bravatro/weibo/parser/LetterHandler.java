/*
 * Parses private letters from SAX callbacks into a list of Letter, with init creating the buffer
 * and list beforehand. A message start tag opens a letter when none is open, end tags copy
 * buffered text into its fields, including the video details, and the message end tag appends the
 * letter and clears the slot.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Letter;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LetterHandler extends AbstractHandler {
	StringBuilder builder ;
	List<Letter> mList;
	Letter letter;
	

	@Override
	public void init(){
		builder = new StringBuilder();
		mList = new ArrayList<Letter>();
	}
	
	@Override
	public void setValues(List<?> values){
		if(values.size()>0 && values.get(0) instanceof Letter)
			mList = (List<Letter>) values;
		
	}
	public List<Letter> getValues(){
		return mList;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if(letter==null && localName.equals("message")){
			letter = new Letter();
			// -1 marks the direction as unread, so a message_type of 0 can still be told apart
			// from no value; only the first message_type is taken.
			letter.direction = -1;
		}
		builder.setLength(0);
	}

	
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(letter==null )
			return;
		if(letter.direction==-1  && localName.equals("message_type")){
			letter.direction = Integer.parseInt(builder.toString());
		}else if(letter.id==0 && localName.equals("message_id")){
			letter.id = Long.parseLong(builder.toString());
		}else if(letter.timeAt==0 &&  localName.equals("create_at")){
			letter.timeAt = Long.parseLong(builder.toString());
		}else if(letter.txt == null && localName.equals("text")){
			letter.txt = builder.toString();
		}else if(localName.equals("message")){
			mList.add(letter);
			letter = null;
		}else if(localName.equals("videoblog_type")){
			// Only the exact text "1" sets onceVideo; any other value leaves it as it was.
			if("1".equals(builder.toString())){
				letter.onceVideo = true;
			}
		}else if(letter.vprofile==null && localName.equals("splash")){
			// An empty splash leaves vprofile null, so a later splash tag in the same message can
			// still fill it.
			if(builder.length()>0)
				letter.vprofile = builder.toString();
		}else if(letter.videoUrl==null && localName.equals("videoblog_url")){
			letter.videoUrl = builder.toString();
		}else if(letter.videoLen==0 && localName.equals("videoblog_len")){
			letter.videoLen = Integer.parseInt(builder.toString());
		}
	}
}
