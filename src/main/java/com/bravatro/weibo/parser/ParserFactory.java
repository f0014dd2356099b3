/*
 * Runs a SAX parse of an XML string into a given handler and reports success as a boolean.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.common.Logger;

import java.io.Reader;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class ParserFactory {
	/**
	 * Returns false for null input or when any step throws, after logging the exception; true only
	 * once the whole document has parsed.
	 */
	public static boolean parse(String xmlBuf, DefaultHandler handler ){
		if(xmlBuf==null)
			return false;
		boolean ok = false;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill localName, which the handlers compare tag
			// names against.
			factory.setNamespaceAware(true);
			SAXParser parser = factory.newSAXParser();
			Reader xml = new StringReader(xmlBuf);
			InputSource source = new InputSource(xml);
			XMLReader reader = parser.getXMLReader();
			reader.setContentHandler(handler);
			// The same handler also receives the error and DTD callbacks.
			reader.setErrorHandler(handler);
			reader.setDTDHandler(handler);
			// external entities are never fetched, they resolve to empty content
			reader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			reader.parse(source);
			xml.close();
			ok = true;
		} catch (Exception e) {
			Logger.e(e);
		}
		return ok;
	}

}
