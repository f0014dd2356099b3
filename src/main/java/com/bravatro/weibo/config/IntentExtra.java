package com.bravatro.weibo.config;

/**
 * Intent extra key names; sender and receiver must read the same field.
 */
public class IntentExtra {
    // global vars and keys
    public static String TITLE = "title";
    public static String URL = "url";
    public static String IMG_URL = "imgUrl";
}
