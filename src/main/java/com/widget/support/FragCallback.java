/*
 * Callback used to ask that a given fragment be hidden.
 */
package com.widget.support;

import android.app.Fragment;

public interface FragCallback {
	public void hide(Fragment fragment);
}
