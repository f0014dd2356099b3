/*
 * SAX handler that fills a given Tutorial with server settings taken from the text of XML
 * elements. Each start tag clears the text buffer, characters appends to it, and each end tag
 * copies the buffered text into the Tutorial field picked by the element's local name. Elements
 * with empty text, or with unknown names, change nothing.
 */
package com.quatanix.parse;

import com.quatanix.model.Tutorial;
import com.widget.Const;
import com.widget.util.vlk_code;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class TutorialHandler extends DefaultHandler{



    /**
     * The parser may deliver one element's text in several characters calls, so the pieces are
     * collected here until the end tag.
     */
    StringBuilder builder = new StringBuilder();
    Tutorial tutorial;

    public TutorialHandler(Tutorial tutorial) {
        this.tutorial = tutorial;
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
        if (builder.length() == 0)
            return;

        if (localName.equals("setup_server")) {
            tutorial.PUBLISH_URL = builder.toString();
        }else if (localName.equals("head_server")) {
            tutorial.PORTRAIT_URL = builder.toString();
        }else if (localName.equals("key")) {
            // The key text is decoded by vlk_code, and the decoded bytes are stored as the salt
            // through setUrlSalt.
            tutorial.setUrlSalt(new String(new vlk_code().decode(builder.toString())));
        }else if (localName.equals("share_host_weixin")) {
            // Both share hosts are stored with Const.HP_PREFFIX put in front of the element text.
            tutorial.HOST_HP_WX_SHARE = Const.HP_PREFFIX+builder.toString();
        }else if (localName.equals("share_host_sina")) {
            tutorial.HOST_HP_SINA_SHARE = Const.HP_PREFFIX+builder.toString();
        }
    }
}
