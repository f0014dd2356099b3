/*
 * Declares a public class with no fields or methods.
 */
package com.bravatro.weibo.deprecated;

public class Ader_Deprecated {
}
