/*
 * Reads a server configuration document and writes each recognised value straight into static
 * fields of ServerConst or into stored preferences, so the values change globally as each element
 * closes. Nothing is returned. Elements with no text are skipped, so an empty tag leaves any value
 * set earlier in place.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.clientService.ServerConst;
import com.widget.util.vlk_code;
import com.bravatro.weibo.config.Prefers;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**发布相关的服务器地址、录制提示、URL 盐值及分享地址*/
public class ServerConstHandler extends DefaultHandler
{

	StringBuilder builder = new StringBuilder();
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException
	{
		builder.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String name) throws SAXException
	{
		if (builder.length() == 0)
		{
			return;
		}
		if (localName.equals("setup_server"))
		{
			ServerConst.PUBLISH_URL = builder.toString();
		} else if (localName.equals("head_server"))
		{
			ServerConst.PORTRAIT_URL = builder.toString();
		}else if (localName.equals("record_tips")){
			String recordTips = builder.toString();
			// This runs only when the received text differs from the value already stored under this
			// key. The new text is then stored.
			if (recordTips!=null && recordTips.length()>0 && !recordTips.equals(Prefers.getPrefers().getValue("703RGT"))) {
				Prefers.getPrefers().setIndiNew(2);
				Prefers.getPrefers().setValue("703RGT", recordTips);
			}
		}
		else if (localName.equals("key")) {
			String key = builder.toString();
			// The key text goes through vlk_code's decode, and the returned bytes become a String
			// in the platform default charset before being set as the URL salt.
			ServerConst.setUrlSalt(new String(new vlk_code().decode(key)));
		} else if (localName.equals("share_host_weixin")) {
			ServerConst.HOST_WX_SHARE = builder.toString();
		} else if (localName.equals("share_host_sina")) {
			ServerConst.HOST_SINA_SHARE = builder.toString();
		}
	}
}
