/*
 * SAX handler collecting, in document order, the text of each element whose local name equals the
 * key given at construction.
 */
package com.bravatro.weibo.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects the text of every element named key, in document order.
 */
public class StringArrayHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<String> mList = new ArrayList<String>();
	String mKey;

	public StringArrayHandler(String key) {
		mKey = key;
	}

	public List<String> getValue() {
		return mList;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Each start tag clears builder, so a key element with children yields only the text from
		// its last child's start tag onward; an empty element adds "".
		if (localName.equals(mKey))
			mList.add(builder.toString());
	}
}
