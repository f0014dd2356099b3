/*
 * Plain holder for one badge's id, texts, link and icon URLs.
 */
package com.bravatro.weibo.mall;

/**
 * 勋章数据及元信息
 *
 */
public class Badge {
	public String id, name, description, link, largeIcon, smallIcon;
}
