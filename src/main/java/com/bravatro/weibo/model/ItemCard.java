/*
 * Plain data holder for a card's name, description and count.
 */
package com.bravatro.weibo.model;

public class ItemCard {
	public String name;
	public String des;
	public int count;

}
