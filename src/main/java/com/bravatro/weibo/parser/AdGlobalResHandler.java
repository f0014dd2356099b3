/*
 * Parses an ad configuration reply into one AdResGlobal. Inside an ad element, res children become
 * AdRes objects in adResList, and the ad's end tag turns them into its array and registers the ad.
 * Inside a pos element, comma-separated blog ids and ad ids are gathered and handed together to
 * setBlogsVsAds. The fields ad, adRes and blogAdStart record which element is open and steer both
 * callbacks.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.Ad;
import com.bravatro.weibo.model.Ad.AdRes;
import com.bravatro.weibo.model.AdResGlobal;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AdGlobalResHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	AdResGlobal adResGlobal;	
	Ad ad;
	AdRes adRes;
	boolean blogAdStart;
	long[] blogIdsAded;
	int[] adIdsVsBlog;
	
	List<AdRes> adResList;
	
	public AdGlobalResHandler() {
		adResGlobal = new AdResGlobal();
		adResList = new ArrayList<Ad.AdRes>();
	}
	public AdResGlobal getAdResGlobal() {
		return adResGlobal;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// While an ad is open only res starts are acted on, so ad or pos tags are not recognised
		// until that ad closes.
		if (ad != null){
			if (localName.equals("res")){
				adRes = new AdRes();
			}
		}else{
			if (localName.equals("ad")){
				ad = new Ad();
			}else if (localName.equals("pos")){
				blogAdStart = true;				
			}
		}
		builder.setLength(0); // clear the stringbuffer
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (ad != null){
			if (adRes != null){
				if (localName.equals("res_id")){
					adRes.resId = Integer.parseInt(builder.toString());
				}else if (localName.equals("restype")){
					adRes.resType = Integer.parseInt(builder.toString());
				}else if (localName.equals("url")){
					adRes.resUrl = builder.toString();
				}else if (localName.equals("adurl")){
					adRes.adUrl = builder.toString();
				}else if (localName.equals("res")){
					// Only resources with resType 0 are kept; the others are dropped when their
					// res element closes.
					if (adRes.resType==0)
						adResList.add(adRes);
					adRes = null;
				}
			}else{
				if (localName.equals("ad_id")){
					ad.id = Integer.parseInt(builder.toString());
				}else if (localName.equals("delaylen")){
					ad.duration = Integer.parseInt(builder.toString());
					// The delay is capped at 10, so 25 becomes 10, and smaller values pass
					// unchanged.
					if (ad.duration > 10)
						ad.duration = 10;
				}else if (localName.equals("ad")){
					// The list is cleared after copying, so each ad receives only the resources
					// from its own res children.
					ad.adResArr = new AdRes[adResList.size()];
					adResList.toArray(ad.adResArr);
					adResGlobal.addAd(ad);
					adResList.clear();
					ad = null;
				}
			}
		}else if (blogAdStart){
			if (localName.equals("blogs")){
				// An empty blogs or vads element leaves its array null; "12,34" yields {12, 34}.
				if (builder.length() > 0){
					String[] ids = builder.toString().split(",");
					blogIdsAded = new long[ids.length];
					for(int i=0, j=ids.length; i < j; i++){
						blogIdsAded[i] = Long.parseLong(ids[i]);
					}
				}
			}else if (localName.equals("vads")){
				if (builder.length() > 0){
					String[] ids = builder.toString().split(",");
					adIdsVsBlog = new int[ids.length];
					for(int i=0, j=ids.length; i < j; i++){
						adIdsVsBlog[i] = Integer.parseInt(ids[i]);
					}
				}
			}else if (localName.equals("pos")){
				// Either array may be null here if its tag was absent or empty; both are reset so
				// the next pos starts fresh.
				adResGlobal.setBlogsVsAds(blogIdsAded, adIdsVsBlog);
				blogIdsAded = null;
				adIdsVsBlog = null;
				blogAdStart = false;
			}
		}
	}

	
}
