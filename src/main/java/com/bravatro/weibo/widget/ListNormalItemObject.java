/*
 * Plain holder for one list row's id, title, detail, icon and payload.
 */
package com.bravatro.weibo.widget;

import android.graphics.drawable.Drawable;

/**
 * Bean Object
 *
 */
public class ListNormalItemObject
{
	public int mID;
	public String mStrTitle;
	public String mStrDetail;
	public Drawable mIcon;
	public Object mData;
}
