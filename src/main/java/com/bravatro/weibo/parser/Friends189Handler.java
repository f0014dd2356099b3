/*
 * Collects each tianyi_friend element from XML as a two-slot array holding the phone and then the
 * name, using a builder that is cleared at every element start.
 */
package com.bravatro.weibo.parser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Friends189Handler extends DefaultHandler {

	StringBuilder builder = new StringBuilder();
	List<String[]> mList = new ArrayList<String[]>(16);
	String[] valueArr;

	public List<String[]> getValues() {
		return mList;
	}

	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		if (localName.equals("tianyi_friend")) {
			// A new start discards any friend still open, and a missing phone or name leaves that
			// slot null.
			valueArr = new String[2];
		}
		builder.setLength(0);
	}

	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (valueArr != null) {
			if (localName.equals("phone")) {
				// Only the phone is trimmed; the name keeps any surrounding whitespace.
				valueArr[0] = builder.toString().trim();
			} else if (localName.equals("name")) {
				valueArr[1] = builder.toString();
			} else if (localName.equals("tianyi_friend")) {
				mList.add(valueArr);
				valueArr = null;
			}
		}
	}
}
