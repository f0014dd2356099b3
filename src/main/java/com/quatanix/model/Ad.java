/*
 * Holds the image URL for a single advertisement entry.
 */
package com.quatanix.model;

public class Ad {
	
	public String urlImg;
}
