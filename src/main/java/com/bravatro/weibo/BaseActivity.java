/*
 * Base screen that adds each instance to the shared BaseFrameUser history on create and sets a
 * destroyed mark on destroy, so the history can be pruned at the next create. It also sends the
 * search key to SearchAct and reapplies the theme locale on every resume. It offers helpers for
 * the title bar's back and submit views and a reusable empty-state notice.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import widget.PopWndNotice;

public class BaseActivity extends Activity	{
	PopWndNotice mEmptyNotice;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BaseFrameUser.instance.onCreate(this);
	}

	@Override
	protected void onDestroy() {
		BaseFrameUser.instance.onDestroy(this);
		// The notice is cancelled here so it does not outlive the screen.
		if(mEmptyNotice!=null)
			mEmptyNotice.cancel();
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done;
		// The search key always opens SearchAct and is consumed; other keys get the default
		// handling.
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
	
	protected void setNavigatorBack(String txt, View.OnClickListener click){
		TextView backTxt=(TextView) findViewById(R.id.back);
		backTxt.setVisibility(View.VISIBLE);
		// A null txt keeps the view's current text, and only visibility and the listener change.
		if(txt!=null)
			backTxt.setText(txt);
		backTxt.setOnClickListener(click);
	}
	protected void setNavigatorNext(String txt, View.OnClickListener click){
		TextView nextTxt=(TextView) findViewById(R.id.submit);
		nextTxt.setVisibility(View.VISIBLE);
		if(txt!=null)
			nextTxt.setText(txt);
		nextTxt.setOnClickListener(click);
	}

	protected void setEmptyTip(String tip, boolean toShow){
		if(toShow){
			// One PopWndNotice is made per screen and reused; later calls only change its title
			// before showing it.
			if(mEmptyNotice==null){
				mEmptyNotice=new PopWndNotice(this, tip);
			}else
				mEmptyNotice.setTitle(tip);
			mEmptyNotice.show();
		}else{
			// Hiding before any notice was ever shown does nothing.
			if(mEmptyNotice!=null)
				mEmptyNotice.cancel();
		}
	}

	/**for activities that do not extend BaseActivity*/
	public static void setNavigatorBack(Activity parent, String txt, View.OnClickListener click){
		TextView backTxt=(TextView) parent.findViewById(R.id.back);
		backTxt.setVisibility(View.VISIBLE);
		if(txt!=null)
			backTxt.setText(txt);
		backTxt.setOnClickListener(click);
	}
}
