/*
 * Shows a static screen from activity_fun with a back button and a title.
 */
package com.quatanix.setting;

import android.os.Bundle;

import com.quatanix.R;
import com.widget.support.BaseActivity;

public class FunActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fun);
		setActionBarBack();
		setTitle(getString(R.string.title_activity_fun));
		
	}
}
