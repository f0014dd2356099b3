/*
 * SAX handler copying the text of update_ver, update_url and update_des into one Version; each
 * start tag clears builder so the end tag reads that element's own text.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Version;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the upgrade answer: update_ver, update_url and update_des.
 */
public class VersionHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	Version version = new Version();

	public Version getValue() {
		return version;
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
		// Missing elements leave their field untouched; a repeated one overwrites the earlier
		// value.
		if (localName.equals("update_ver")) {
			version.ver = builder.toString();
		} else if (localName.equals("update_url")) {
			version.url = builder.toString();
		} else if (localName.equals("update_des")) {
			version.des = builder.toString();
		}
	}
}
