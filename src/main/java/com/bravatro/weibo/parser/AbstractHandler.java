/*
 * Contract for SAX handlers that can be reset and expose their parsed list for reading and
 * replacing.
 */
package com.bravatro.weibo.parser;

import java.util.List;

import org.xml.sax.helpers.DefaultHandler;

public abstract class AbstractHandler extends DefaultHandler {

	public abstract void init();

	public abstract void setValues(List<?> l);
	
	public abstract List<?> getValues();
}
