/*
 * Builds the standard frame for screens without the tab bar. The caller's layout is inflated
 * inside frame_head and set as the content view, the title is filled in, and the refresh, back and
 * submit views are shown according to BaseFrameUser's barStyle bit flags. Construction also marks
 * CheckService active and applies the theme locale. It caches a default user when nobody is signed
 * in and the screen is in session, and logs the first-screen event once per count cycle.
 */
package com.bravatro.weibo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.config.MyEnvironment;

public class BaseFrameHead {

	Activity mActivity;
	/**
	 * Counts frames built across all screens; only the step to 1 logs the first-screen event, and
	 * resetCountOnCreate rearms it.
	 */
	private static int CountOnCreate;
	
	/**
	 * inSession=true
	 */
	public BaseFrameHead(Activity cur, int resLayoutId, int barStyle, String title){
		this(cur, resLayoutId, true, barStyle, title);
	}
	public BaseFrameHead(Activity cur, int resLayoutId,boolean inSession, int barStyle, String title){
		CheckService.getThis().setActive();	
		
		BaseFrameUser.themeSwitch(cur, MyEnvironment.themeLocale);
		mActivity=cur;
		LayoutInflater inflater=LayoutInflater.from(cur);
		View head=inflater.inflate(R.layout.frame_head, null);
		// Attaching the layout to head makes it a child of the frame, so both the title bar views
		// and the screen's own views are found through the activity after setContentView.
		inflater.inflate(resLayoutId, (ViewGroup)head, true);
		mActivity.setContentView(head);
		
		TextView titleT=(TextView) mActivity.findViewById(R.id.title);
		titleT.setText(title);		
			
		// Each flag is tested on its own: BAR_VISIBLE_REFRESH|BAR_VISIBLE_BACK (0x000A) shows
		// refresh and back and leaves submit as laid out.
		if((barStyle&BaseFrameUser.BAR_VISIBLE_REFRESH)!=0){
			mActivity.findViewById(R.id.refresh).setVisibility(View.VISIBLE);
		}
		if((barStyle&BaseFrameUser.BAR_VISIBLE_BACK)!=0){
			mActivity.findViewById(R.id.back).setVisibility(View.VISIBLE);
		}
		if((barStyle&BaseFrameUser.BAR_VISIBLE_SUBMIT)!=0){
			mActivity.findViewById(R.id.submit).setVisibility(View.VISIBLE);
		}

		AppHelper.defalutListView((ListView) mActivity.findViewById(android.R.id.list));

		// A false inSession skips caching the default user even when nobody is signed in.
		if(!CacheService.logined()&&inSession){
			CacheService.getService().cacheDefaultUser();
		}
		
		//log once for the first screen created
		CountOnCreate++;
		if(CountOnCreate==1)
			AsyncRLogger.getLogger().put(AsyncRLogger.ACT_ACTIVE_FIRST);
	}
	
	public static void setNavigatorView(View nextView, String txt, View.OnClickListener click){
		TextView nextTxt=(TextView)nextView;
		nextTxt.setVisibility(View.VISIBLE);
		if(txt!=null)
			nextTxt.setText(txt);
		nextTxt.setOnClickListener(click);			
	}
	public static void resetCountOnCreate(){
		CountOnCreate=0;
	}
}
