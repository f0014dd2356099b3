/*
 * Collects FriendRequest objects: a request start tag creates one, child tags fill its unset
 * fields, and the request end tag adds it to the list that getValue returns.
 */
package com.bravatro.weibo.parser;

import com.bravatro.weibo.model.FriendRequest;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class FriendRequestHandler extends DefaultHandler {
	StringBuilder builder = new StringBuilder();
	List<FriendRequest> mList;
	FriendRequest request;

	public FriendRequestHandler() {
		mList = new ArrayList<FriendRequest>();
	}

	public List<FriendRequest> getValue() {
		return mList;
	}
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		builder.append(ch, start, length);

	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		// A request start while another is open is ignored, and the open request keeps filling.
		if (request == null) {
			if (localName.equals("request")) {
				request = new FriendRequest();
			}
		}
		builder.setLength(0); // clear the stringbuffer
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {

		if (request != null) {
			// Fields are taken only while still 0 or null, so the first matching child tag wins.
			if (request.requestId == 0 && localName.equals("request_id")) { // 请求ID
				request.requestId = Long.parseLong(builder.toString());
			} else if (request.uid == 0 && localName.equals("user_id")) { // 用户ID，为空则丢弃该请求
				// An empty user_id discards the request by nulling it, so its remaining child tags
				// and its end tag are ignored and it never reaches the list.
				if (builder.length() > 0) {
					request.uid = Long.parseLong(builder.toString());
				} else {
					request = null;
				}
			} else if (request.nickName == null
					&& localName.equals("screen_name")) { // 呢称
				request.nickName = builder.toString();
			} else if (request.requestDes == null
					&& localName.equals("request_des")) { // 请求内容
				request.requestDes = builder.toString();
			} else if (request.profile == null
					&& localName.equals("user_image")) {// 头像
				request.profile = builder.toString();
			} else if (request.timeAt == 0 && localName.equals("created_at")) {// 发表时间
				// created_at must be numeric when present, or parseLong throws.
				request.timeAt = Long.parseLong(builder.toString());
			} else if (localName.equals("request")) { // 每条请求结束
				mList.add(request);
				request = null;
			}
		}
	}
}
