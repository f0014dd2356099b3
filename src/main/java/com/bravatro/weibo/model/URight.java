/*
 * Stores the user's rights as XML text, and hasRight reads one tag from it. A right counts as held
 * unless the content read for its tag is exactly "1".
 */
package com.bravatro.weibo.model;

import com.bravatro.weibo.common.Helper;

/**用户权限；
 * 包含内容：{@linkplain #RIGHT_LETTER_TAG},{@linkplain #RIGHT_REHAND_TAG},{@linkplain #RIGHT_COMMENT_TAG}
 * */
public class URight {
	/**0:可用，1:不可用*/
	public static final String 
		RIGHT_LETTER_TAG = "lockMessage",//私信
		RIGHT_REHAND_TAG = "lockTrans",
		RIGHT_COMMENT_TAG = "lockBlogComment";
	private String xml;
	
	public void setXml(String right){
		xml = right;
	}
	
	public boolean hasRight(String tag){
		return !"1".equals(Helper.getXmlContent(xml,tag));
	}
}
