/*
 * SAX handler that turns each <province> into a two-element array of its name and its cities
 * joined by ';'. Every start tag empties builder, so at an end tag it holds just that leaf
 * element's text. area is non-null only between a province's start and end tags, and mList grows
 * in document order.
 */
package com.bravatro.weibo.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One {province, cities} pair per <province>: its <name>, and its <city> names joined by ';'.
 */
public class AreaHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	StringBuilder citys = new StringBuilder();
	List<String[]> mList = new ArrayList<String[]>();
	String[] area;

	public List<String[]> getValues() {
		return mList;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (localName.equals("province")) {
			area = new String[2];
			citys.setLength(0);
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Elements outside a province are ignored.
		if (area == null)
			return;
		if (localName.equals("name")) {
			area[0] = builder.toString();
		} else if (localName.equals("city")) {
			// The separator goes only between cities: cities A and B give "A;B", one city gives no
			// ';', and none gives an empty string.
			if (citys.length() > 0)
				citys.append(';');
			citys.append(builder);
		} else if (localName.equals("province")) {
			area[1] = citys.toString();
			mList.add(area);
			area = null;
		}
	}
}
