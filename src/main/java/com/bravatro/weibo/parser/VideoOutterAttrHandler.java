/*
 * Extracts a VideoH5Attr from the text of a video element, where each value sits between two
 * copies of a bracketed marker. The result is kept only when isValid accepts it, so getValues
 * returns null until a valid video is seen.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.VideoH5Attr;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VideoOutterAttrHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	VideoH5Attr mVideo;
	

	public VideoH5Attr getValues() {
		return mVideo;
	}

	@Override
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
		// The builder holds only text seen since the last start tag, so a video with child
		// elements yields just the text after its last child's start.
		if (localName.equals("video")) {
			subData(builder.toString());
		}
	}
	
	private void subData(String args) {
		VideoH5Attr video = new VideoH5Attr();
		video.titleJs = getContent("[title_js]", args);
		video.logoJs = getContent("[logo_js]", args);
		video.videoUrlJs = getContent("[mp4_js]", args);
		String temp = getContent("[play_h5]", args);
		// Only the exact text "1" turns H5 play on.
		if ( "1".equals(temp)) {
			video.isH5Play = true;
		}
		if (video.isValid())
			mVideo = video; 
	}
	
	// returns the text enclosed between two occurrences of key
	private String getContent(String key, String args) {
		int index = args.indexOf(key);
		String result = null;
		if (index > -1) {
			index = index + key.length();
			// With args "[logo_js]a.png[logo_js]", index moves past the first marker and the
			// substring ends at the second, giving "a.png"; if no second marker follows, indexOf
			// returns -1 and substring throws.
			result = args.substring(index, args.indexOf(key, index));
		}
		
		return result;
	}
}
