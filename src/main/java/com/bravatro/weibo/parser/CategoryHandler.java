/*
 * SAX handler building a list of Category objects, one per <category> element, each stamped with
 * the type given at construction. startElement opens a category only when none is in progress and
 * clears builder on every tag. endElement copies id, name and icon text into the open category and
 * appends it to mList on the closing tag.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Category;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One Category per <category>, each given the type passed in.
 */
public class CategoryHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<Category> mList = new ArrayList<Category>();
	Category category;
	short mType;

	public CategoryHandler(short type) {
		mType = type;
	}

	public List<Category> getValue() {
		return mList;
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		// A <category> nested inside an open one does not replace it, and the first closing
		// </category> ends the open one.
		if (category == null && localName.equals("category")) {
			category = new Category();
			category.type = mType;
		}
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Fields outside any category are skipped.
		if (category == null)
			return;
		if (localName.equals("id")) {
			// Empty or non-numeric id text throws NumberFormatException.
			category.id = Integer.parseInt(builder.toString());
		} else if (localName.equals("name")) {
			category.name = builder.toString();
		} else if (localName.equals("icon")) {
			category.iconUrl = builder.toString();
		} else if (localName.equals("category")) {
			mList.add(category);
			category = null;
		}
	}
}
