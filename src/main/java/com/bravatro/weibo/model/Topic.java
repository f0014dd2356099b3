/*
 * Plain holder pairing a topic's numeric id with its name.
 */
package com.bravatro.weibo.model;

//话题
public class Topic {
	public int id;
	public String name;
}
