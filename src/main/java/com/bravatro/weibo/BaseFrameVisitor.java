/*
 * Builds the visitor screen frame by placing a given layout inside a shared frame layout and
 * wiring its bottom bar, whose button for the current layout is marked selected. Bar clicks go
 * through HotAct with the real target attached as an extra. setBar sets the title and shows
 * top-bar buttons by flag bits. onKeyBack finishes the activity and then, on a background thread,
 * checks cache expiry, closes the database and kills the process.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.store.DatabaseHelper;

public class BaseFrameVisitor implements View.OnClickListener, BaseFrame{
	Activity mActivity;
	public BaseFrameVisitor(Activity activity, int resLayoutId) {
		mActivity = activity;
		LayoutInflater inflater = LayoutInflater.from(mActivity);
		View view = inflater.inflate(R.layout.frame_visitor, null);
		LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.container_view); 
		// Attaches the given layout into the frame's container before the whole frame becomes the
		// content view.
		inflater.inflate(resLayoutId, linearLayout, true);
		mActivity.setContentView(view);
		//get them buttons
		int[] ids={R.id.bar_main_regist, R.id.bar_main_login, R.id.bar_main_camera};
		// Parallel to ids: index i pairs a bar button with the layout it opens, so both arrays
		// need the same order and length.
		int[] layouts={R.layout.regist_a, R.layout.login, R.layout.camera_visitor};
		int len= ids.length;
		for(int i= 0; i< len; i++){
			View bar= view.findViewById(ids[i]);
			//set selected
			if(layouts[i]== resLayoutId){
				bar.setSelected(true);
			}else{
				bar.setOnClickListener(this);
			}
		}
	}

	@Override
	public void setBar(int barStyle, String title) {
		//title
		TextView tView= (TextView)mActivity.findViewById(R.id.title);
		tView.setText(title);
		
		//top bar
		if((barStyle&BaseFrameUser.BAR_VISIBLE_REFRESH)!= 0){
			ImageButton button= (ImageButton)mActivity.findViewById(R.id.refresh);
			button.setVisibility(View.VISIBLE);
		}
		if((barStyle&BaseFrameUser.BAR_VISIBLE_RELIST)!= 0){
			ImageButton button= (ImageButton)mActivity.findViewById(R.id.relist);
			button.setVisibility(View.VISIBLE);
		}
		if((barStyle&BaseFrameUser.BAR_VISIBLE_BACK)!= 0){
			ImageButton button= (ImageButton)mActivity.findViewById(R.id.back);
			button.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onKeyBack() {
		if(mActivity!= null){
			mActivity.finish();
		}
		Thread thread= new Thread(){
			public void run(){
				CacheService.getService().checkCacheExpire();
				DatabaseHelper.getInstance().close();
				// Killing the process comes last so the cache check and database close finish
				// first.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};
		thread.start();
	}

	@Override
	public void resume() {
		return;
	}

	@Override
	public void onClick(View v){
		int id = v.getId();
		Intent redirectIntent = null;
		switch (id) {
		case R.id.bar_main_regist:
			redirectIntent= new Intent(mActivity, RegistAAct.class);
			break;
		case R.id.bar_main_camera:
			redirectIntent= new Intent(mActivity, CameraVisitorAct.class);
			break;
		case R.id.bar_main_login:
			redirectIntent= new Intent(mActivity, LoginAct.class);
			break;
		}
		if(redirectIntent!= null){
			Intent intent= new Intent(mActivity, HotAct.class);
			intent.putExtra("RedirectIntent", redirectIntent);
			// CLEAR_TOP with SINGLE_TOP makes an existing HotAct on the stack receive this intent.
			mActivity.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP| Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}
}
