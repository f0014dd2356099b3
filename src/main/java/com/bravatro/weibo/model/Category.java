/*
 * Plain holder for a category's id, name, icon URL and type code.
 */
package com.bravatro.weibo.model;

//分类：频道(0)、用户分类(1)、排行(2)
public class Category {
	public int id;
	public String name;
	public String iconUrl;
	public short type;
}
