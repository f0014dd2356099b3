/*
 * Holds a version string with its url and detail text.
 */
package com.quatanix.model;

public class Version{

	public String version;
	public String url;
	public String detail;
}
