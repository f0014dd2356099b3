/*
 * Plain data holder for a goods item's id, name and price.
 */
package com.bravatro.weibo.model;

public class ItemGoods {
	public int id;
	public String name;// 商品名称
	public int price;// 价格
}
