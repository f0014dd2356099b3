/*
 * Callbacks for single-choice selection: select, deselect, reselect.
 */
package com.widget.support;

public interface SingleSelectListener {

	void onSelect(int position);

	void onUnSelect(int position);

	void onReselect(int position);
}
