/*
 * ListActivity counterpart of BaseActivity. Each instance registers with the shared BaseFrameUser
 * history on create and marks a destroy on destroy, the search key opens SearchAct, and the theme
 * locale is reapplied on every resume. Helpers show and wire the title bar's refresh image, submit
 * and back views.
 */
package com.bravatro.weibo;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class BaseListActivity extends ListActivity	{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseFrameUser.instance.onCreate(this);
	}

	@Override
	protected void onDestroy() {
		BaseFrameUser.instance.onDestroy(this);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done;
		if(keyCode==KeyEvent.KEYCODE_SEARCH){
			startActivity(new Intent(this, SearchAct.class));
			done=true;
		}else
			done=super.onKeyDown(keyCode, event);

		return done;
	}

	@Override
	protected void onResume() {
		super.onResume();
		BaseFrameUser.onResume(this);
	}

	protected void setNavigatorRefresh(int id, int iconSrc, View.OnClickListener click){
		ImageView refreshImg=(ImageView) findViewById(R.id.refresh);
		// When a different id is given the view is renamed, so later lookups by R.id.refresh no
		// longer find it and its clicks report the new id.
		if(id!=R.id.refresh)
			refreshImg.setId(id);
		refreshImg.setVisibility(View.VISIBLE);
		refreshImg.setImageResource(iconSrc);
		refreshImg.setOnClickListener(click);
	}
	protected void setNavigatorNext(String txt, View.OnClickListener click){
		TextView nextTxt=(TextView) findViewById(R.id.submit);
		nextTxt.setVisibility(View.VISIBLE);
		// A null txt keeps the existing text; only visibility and the listener change.
		if(txt!=null)
			nextTxt.setText(txt);
		nextTxt.setOnClickListener(click);
	}
	protected void setNavigatorBack(String txt, View.OnClickListener click){
		TextView backTxt=(TextView) findViewById(R.id.back);
		backTxt.setVisibility(View.VISIBLE);
		if(txt!=null)
			backTxt.setText(txt);
		backTxt.setOnClickListener(click);
	}
}
