/*
 * Collects FrameEffect items from an effect list reply: an effect start tag creates one, child
 * tags fill it, and the effect end tag appends it to the list that getValues returns.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.FrameEffect;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FrameEffectHandler extends DefaultHandler {
	List<FrameEffect> mList;
	FrameEffect effect;
	StringBuilder builder = new StringBuilder();


	public FrameEffectHandler() {
		mList = new ArrayList<FrameEffect>();
	}

	public List<FrameEffect> getValues() {
		return mList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// A nested effect start while one is open is ignored, so the open effect is not replaced.
		if (effect == null) {
			if (localName.equals("effect")) {
				effect = new FrameEffect();
			}
		}
		builder.setLength(0); // clear the stringbuffer
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (effect != null){
			// Id, name and URLs are taken only while unset, so the first matching tag wins, while
			// vbean, buy and time overwrite on every occurrence.
			if (effect.id==0 && localName.equals("effect_id")){
				effect.id = Integer.parseInt(builder.toString());
			}else if (effect.name == null && localName.equals("effect_text")){
				effect.name = builder.toString();
			}else if (effect.coverUrl == null && localName.equals("url")){
				effect.coverUrl = builder.toString();
			}else if (effect.thumbUlrl == null && localName.equals("icon")){
				effect.thumbUlrl = builder.toString();
			}else if (effect.styleUrl == null && localName.equals("style")){
				effect.styleUrl = builder.toString();
			}else if (effect.itemId == null && localName.equals("item_id")){
				effect.itemId = builder.toString();
			}else if (localName.equals("vbean")){
				effect.vBeans = Integer.parseInt(builder.toString());
			}else if (localName.equals("buy")){
				effect.buyRight = Integer.parseInt(builder.toString());
			}else if (localName.equals("time")){
				// An empty time leaves timeModify unchanged; otherwise milliseconds become
				// seconds, so 1500000000000 gives 1500000000.
				if (builder.length()>0){
					effect.timeModify = (int) (Long.parseLong(builder.toString())/1000);
				}
			}else if (localName.equals("effect")){
				mList.add(effect);
				// Clearing effect makes stray tags between effects be ignored.
				effect = null;
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}
}
