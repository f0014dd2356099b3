/*
 * One queued image request: its use type, URL, cache key, local path, the target view and size, a
 * default image, and the object it was made for.
 */
package com.bravatro.weibo.clientService;

import android.graphics.drawable.Drawable;
import android.view.View;

/** One queued image load of LoaderService; the cache key is key + subKeyV. */
class LoaderObject implements Cloneable {
	int imageUseType;
	/**
	 * subKeyV starts as an empty string, so for the three-argument constructor the cache key is
	 * key alone.
	 */
	String url, key, subKeyV = "", path;
	boolean exist;
	Drawable drawable;
	View view;
	int viewW, defaultRes;
	Object origin;

	LoaderObject(int imageUseType, String url, String key) {
		this.imageUseType = imageUseType;
		this.url = url;
		this.key = key;
	}

	LoaderObject(int imageUseType, String url, String key, String subKey) {
		this(imageUseType, url, key);
		subKeyV = subKey;
	}

	@Override
	public Object clone() {
		try {
			// Object.clone copies fields shallowly, so the clone shares the drawable, view and
			// origin with this object.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}
}
