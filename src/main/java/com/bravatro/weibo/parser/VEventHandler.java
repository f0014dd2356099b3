/*
 * Reads event elements into VEvent objects: each event start tag opens a new VEvent, leaf end tags
 * set its fields, and the event end tag appends it to mList.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.VEvent;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VEventHandler extends DefaultHandler {

	List<VEvent> mList = new ArrayList<VEvent>();
	StringBuilder builder = new StringBuilder();
	VEvent event;

	public List<VEvent> getValues() {
		return mList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Any event start tag replaces the current event, even one not yet closed.
		if (localName.equals("event")) {
			event = new VEvent();
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (event != null) {
			// Only event_id is guarded, keeping the first id; the other fields take the last value
			// seen.
			if (event.id == 0 && localName.equals("event_id")) {
				event.id = Long.parseLong(builder.toString());
			} else if (localName.equals("type")) {
				event.type = Integer.parseInt(builder.toString());
			} else if (localName.equals("text")) {
				event.content = builder.toString();
			} else if (localName.equals("url")) {
				event.redirectUrl = builder.toString();
			} else if (localName.equals("id")) {
				event.relatedId = builder.toString();
			} else if (localName.equals("creat_at")) {
				event.createAt = Long.parseLong(builder.toString());
			} else if (localName.equals("event")) {
				mList.add(event);
				event = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

}
