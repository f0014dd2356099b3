/*
 * Fills one VBlogDynamic from the leaf elements of a response. Counters and amounts are parsed as
 * ints, and fav, liked and reward are true only when their text is exactly "1". Text is reset on
 * each start tag, so each end tag sees its own element's text.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.VBlogDynamic;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VBlogDynamicHandler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	VBlogDynamic vDynamic = new VBlogDynamic();
	
	public VBlogDynamic getValues() {
		return vDynamic;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		// End tags of favorites are skipped, as are names not matched below.
		if (!localName.equals("favorites")) {
			if (localName.equals("comment")) {
				// An empty or non-numeric value makes Integer.parseInt throw
				// NumberFormatException, which stops the parse.
				vDynamic.comment = Integer.parseInt(builder.toString());
				return;
			} else if (localName.equals("praise")) {
				vDynamic.praise = Integer.parseInt(builder.toString());
				return;
			} else if (localName.equals("playback")) {
				vDynamic.playback = Integer.parseInt(builder.toString());
				return;
			} else if (localName.equals("fav")) {
				vDynamic.collected = "1".equals(builder.toString());
			} else if (localName.equals("liked")) {
				vDynamic.liked = "1".equals(builder.toString());
			} else if (localName.equals("item_id")) {
				vDynamic.itemId = builder.toString();
			} else if (localName.equals("vbean")) {
				vDynamic.vbean = Integer.parseInt(builder.toString());
			} else if (localName.equals("buy")) {
				vDynamic.buy = Integer.parseInt(builder.toString());
			} else if (localName.equals("recom")) {
				vDynamic.recomAction = Integer.parseInt(builder.toString());
			} else if (localName.equals("gene")) {
				vDynamic.eliteAction = Integer.parseInt(builder.toString());
			} else if (localName.equals("reward")) {
				vDynamic.rewardAble = "1".equals(builder.toString());
			}
		}
	}
}
