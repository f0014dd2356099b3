/*
 * Builds FrameAdornStyle entries from a frame decoration reply. A screem_name, time or lbs start
 * tag opens a style named after that tag, child tags fill its unset properties, and the end tag of
 * the same name adds it to the list that getValues returns as an array.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.FrameAdornStyle;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FrameAdornStyleHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	private List<FrameAdornStyle> mList;
	private FrameAdornStyle style;
	/**
	 * Remembers the opening tag so that only its matching end tag closes the style.
	 */
	private String adornName;

	public FrameAdornStyleHandler() {
		mList = new ArrayList<FrameAdornStyle>(3);
	}

	public FrameAdornStyle[] getValues() {
		FrameAdornStyle[] datas;
		if (mList.size() > 0) {
			datas = new FrameAdornStyle[mList.size()];
			mList.toArray(datas);
		} else {
			datas = new FrameAdornStyle[0];
		}

		return datas;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// One of the three tags nested inside an open style does not start a new one.
		if (style == null) {
			if (localName.equals("screem_name") || localName.equals("time")
					|| localName.equals("lbs")) {
				style = new FrameAdornStyle();
				style.name = localName;
				adornName = localName;
			}
		}
		builder.setLength(0); // clear the stringbuffer
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (style != null) {
			// Each property is filled only while it still passes its unset test (null, zero, or
			// posY below 0), so the first occurrence wins over later duplicates.
			if (style.color == null && localName.equals("color")) {
				style.setColor(builder.toString());
			} else if (style.font == null && localName.equals("font")) {
				style.font = builder.toString();
			} else if (style.posY < 0 && localName.equals("pos")) {
				// pos must be exactly two comma-separated integers: "10,20" gives posX 10 and posY
				// 20, and any other shape is ignored.
				String[] arr = builder.toString().split(",");
				if (arr.length == 2) {
					style.posX = Integer.parseInt(arr[0]);
					style.posY = Integer.parseInt(arr[1]);
				}
			} else if (style.size == 0 && localName.equals("size")) {
				style.size = Integer.parseInt(builder.toString());
			} else if (style.lengthLimt == 0 && localName.equals("length")) {
				style.lengthLimt = Integer.parseInt(builder.toString());
			} else if (style.align == null && localName.equals("align")) {
				style.align = builder.toString();
			} else if (localName.equals("shadow")) {
				// Shadow is true only for the exact text "1".
				style.shadow = "1".equals(builder.toString());
			} else if (localName.equals(adornName)) {
				mList.add(style);
				style = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}
}
