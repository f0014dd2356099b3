/*
 * Static settings shared across the app: two server base URLs, a data directory name and two float
 * scale values.
 */
package com.quatanix;

public class Config {
	public static final String SER_URL = "http://api.service.example:8080/";
	public static final String SER_URL_UPLOAD = "http://upload.service.example:8080/";

	public static float whScale = 1.77777778f;
	public static String DATA_DIR_MOV_HEAD = "movhea";

	public static float BANER_WHSCALE = 2.4f;
}
