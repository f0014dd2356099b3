/*
 * Serializable holder for one prize-campaign entry: title, description, link, topic name and id,
 * and small logo URL.
 */
package com.bravatro.weibo.model;

import java.io.Serializable;

//有奖活动项
public class AdItem implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;
	public String title;
	public String des;
	public String url;
	public String topic;
	public String topicID;
	public String logoMini;
}
