/*
 * SAX handler building Topic objects, one per <topic>, from their topic_id and name children. A
 * topic opens only when none is open; endElement ignores elements outside one and appends the
 * topic to mList at its closing tag.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Topic;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One Topic per <topic>, from its topic_id and name.
 */
public class TopicHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<Topic> mList = new ArrayList<Topic>();
	Topic topic;

	public List<Topic> getValue() {
		return mList;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (topic == null && localName.equals("topic"))
			topic = new Topic();
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		if (topic == null)
			return;
		if (localName.equals("topic_id")) {
			// Empty or non-numeric topic_id text throws NumberFormatException out of the parse.
			topic.id = Integer.parseInt(builder.toString());
		} else if (localName.equals("name")) {
			topic.name = builder.toString();
		} else if (localName.equals("topic")) {
			mList.add(topic);
			topic = null;
		}
	}
}
