/*
 * SAX handler that fills a single RewardTip from the audit_status, notice and document elements.
 * Each start tag clears builder, so the end tag reads that element's own text; other elements are
 * ignored, and an element repeated later overwrites the earlier value.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.RewardTip;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the reward tip: audit_status, notice and document.
 */
public class AwardTipHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	RewardTip award = new RewardTip();

	public RewardTip getAward() {
		return award;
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
		if (localName.equals("audit_status")) {
			// An empty audit_status keeps the field's default; non-numeric text throws
			// NumberFormatException out of the parse.
			if (builder.length() > 0)
				award.auditStatus = Integer.parseInt(builder.toString());
		} else if (localName.equals("notice")) {
			award.notice = builder.toString();
		} else if (localName.equals("document")) {
			award.document = builder.toString();
		}
	}
}
