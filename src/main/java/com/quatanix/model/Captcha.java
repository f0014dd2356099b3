/*
 * Holds a captcha code together with its salt value.
 */
package com.quatanix.model;

public class Captcha {
    public String code;
    public String salt;
}
