/*
 * Plain holder for a version string, its description and a URL.
 */
package com.bravatro.weibo.model;

public class Version {
	public String ver;
	public String des;
	public String url;
}
