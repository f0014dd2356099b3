/*
 * Namespace URI that custom widgets use to read standard android attributes.
 */
package com.bravatro.weibo.widget;

public class ConstWidget {
	/** 自定义控件从android命名空间读取text、src、textSize等属性 */
	public static final String namesapce = "http://schemas.android.com/apk/res/android";
}
