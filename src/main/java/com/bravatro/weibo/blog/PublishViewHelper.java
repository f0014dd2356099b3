/*
 * Drives the compose toolbar of a post editor, routing clicks on the @, topic, emotion and
 * location buttons, the sync-account rows and the popup's entries through one onClick switch. The
 * @, topic and emotion buttons share one lazily built PopupWindow; loadData fills its list or grid
 * and records the button in mAction, and a later tap on an entry inserts text or an image span at
 * the cursor of mEditText based on mAction. Location runs two sources at once: the enabled
 * LocationManager providers report to LbsListener, and a polling thread reads BaiduLocService and
 * hands its fix to the same listener through LocalHandler. A timeout message ends the search if
 * neither answers. The first fix fills mLbsInfo and calls stopLocation, and release tears down the
 * popup and both location sources.
 */
package com.bravatro.weibo.blog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bravatro.weibo.Const;
import com.bravatro.weibo.R;
import com.bravatro.weibo.adapters.TxtSelAdapter;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.ITextWatcher;
import com.bravatro.weibo.common.TextFormater;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.SyncAccount;
import com.bravatro.weibo.service.BaiduLocService;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.service.VBlogService;
import com.bravatro.weibo.widget.ListBaseAdapter;
import com.bravatro.weibo.widget.LoaderAsyncTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * mAction:点击触发事件时
 */
public class PublishViewHelper implements View.OnClickListener {
	/**
	 * Id of the toolbar button whose content loadData last filled; entry taps use it to decide on
	 * the "@" prefix and on keeping the popup open.
	 */
	int mAction;
	Activity mActivity;
	/**
	 * Set only by the detail constructor; when present the popup is shown at the bottom with this
	 * view's height, otherwise as a full-size dropdown under the editor.
	 */
	View mViewForPopWnd;
	View mPopView;
	GridView mGridView;
	TxtSelAdapter mAdapterTopic,mAdapterAT;
	EmotionAdapter mAdapterEmotion;
	LbsListener mLbsListener;
	LocationManager mLocationManager;
	PopupWindow mWndPop;
	/** 使用@时已加载用户数据的次数 */
	int mCountLoadAT;
	/**
	 * Ten seconds: bounds the timeout message and the poll loop, and sets the spinner to one turn
	 * per five seconds.
	 */
	final int LBS_TIME_OUT=10*1000;
	final int MSG_LBS_TIMEOUT=100;
	final int MSG_LBS_POLLED=101;
	/**
	 * Created at field initialisation, so it posts to the looper of the thread that builds the
	 * helper.
	 */
	LocalHandler mHandler=new LocalHandler();
	LocationPollThread mLocationPollThread;
	BaiduLocService mBaiduLocService;
	
	TextView mCountWatcher;
	ITextWatcher mWatcher;
	EditText mEditText;
	ImageView mLbsIView;
	/**
	 * Holds "lat,lng" from the last fix, or null while location is off; the location button
	 * toggles on null versus non-null.
	 */
	String mLbsInfo;
	RotateAnimation mLbsAnimation;
	boolean useEmotion;
	boolean mVisiAll=true;
	Html.ImageGetter imageGetter=new TextFormater.HtmlImageGetter();
	List<SyncAccount> mListSyncAccount;
	long mUidNow;
	/**
	 * Set when an unbound account sends the user to a login screen, so checkUserSwitch resyncs the
	 * checkboxes on return.
	 */
	boolean mBinding;
	public static final int VIEW_FROM_DETAIL=0;
	
	/**
	 * Full setup: the activity layout must contain count_watcher and every toolbar button id used
	 * in loadControls.
	 */
	public PublishViewHelper(Activity act,EditText editText){
		mActivity=act;
		mEditText=editText;
		loadControls();
	}

	/**
	 * Lighter setup with no counter, location or @/topic wiring; only VIEW_FROM_DETAIL binds the
	 * emotion button and the placeholder view.
	 */
	public PublishViewHelper(Activity act,EditText editText,int viewFrom){
		mActivity=act;
		mEditText=editText;
		if(viewFrom==VIEW_FROM_DETAIL){
			mActivity.findViewById(R.id.insert_emotion).setOnClickListener(this);
			mViewForPopWnd=mActivity.findViewById(R.id.view_for_pop_wnd);
		}
		mEditText.setOnClickListener(this);
	}
	
	/**使用已初始化好的百度定位服务，而不是另起一个service*/
	public void setBaiduLocService(BaiduLocService baidu){
		mBaiduLocService=baidu;
	}
	
	private void loadControls(){
		mCountWatcher=(TextView) mActivity.findViewById(R.id.count_watcher);
		mWatcher=new ITextWatcher(mCountWatcher);
		mEditText.addTextChangedListener(mWatcher);
		mLbsIView=(ImageView) mActivity.findViewById(R.id.insert_location);
		mLbsIView.setOnClickListener(this);
		mActivity.findViewById(R.id.insert_aita).setOnClickListener(this);
		mActivity.findViewById(R.id.insert_topic).setOnClickListener(this);
		mActivity.findViewById(R.id.insert_emotion).setOnClickListener(this);
		mActivity.findViewById(R.id.insert_location).setOnClickListener(this);
		mActivity.findViewById(R.id.content).setOnClickListener(this);//点击关闭弹出窗
		
		// Only PublishAct restores location: pref "5000" defaults to 1 and is set to 0 when a
		// search is cancelled or times out, so a fresh screen starts searching silently unless the
		// last outcome stored 0.
		if(mActivity instanceof PublishAct) {
			//复位原先的定位数据
			if(Prefers.getPrefers().getValue("5000",1) == 1) {
				openGPSSettings(false);
			}
		}
	}
	
	public boolean isPoping(){
		return mWndPop!=null &&  mWndPop.isShowing();
	}
	
	public void dismissPopWnd(){
		if(mWndPop!=null) mWndPop.dismiss();
		// Hiding the placeholder collapses the space it reserved for the popup.
		if(mViewForPopWnd!=null) mViewForPopWnd.setVisibility(View.GONE);
	}

	public void release() {
		// A poll thread still running may post a fix later; the handler drops it because
		// stopLocation has cleared mLbsListener.
		dismissPopWnd();
		stopLocation();
		if(mBaiduLocService!=null) mBaiduLocService.stop();
	}
	
	public String getEdit() {
		return mEditText.getText().toString().trim();
	}
	
	public EditText gEditText(){
		return mEditText;
	}
	
	public boolean checkEdit(){
		boolean result=true;
		String  s=getEdit();
		// Counts characters of the trimmed text: 141 characters fail with a toast, 140 pass.
		if(s!=null && s.length()>140){
			result=false;
			Toast.makeText(mActivity, "输入信息过长！", Toast.LENGTH_SHORT).show();
		}
		return result;
	}
	
	public String getLbs() {
		return mLbsInfo;
	}

	/** 同步帐号列表(layout_sync_account)；visiAll时已绑定的帐号默认勾选 */
	public void initSyncAccountView(boolean visiAll){
		mVisiAll=visiAll;
		mUidNow=CacheService.getUid();
		LinearLayout layout=(LinearLayout) mActivity.findViewById(R.id.layout_sync_account);
		layout.removeAllViews();
		mListSyncAccount=SyncAccountService.getService().getAccounts();
		if(mListSyncAccount==null) return;
		// Hidden accounts are removed before rows are built, so each row's tag i is a valid index
		// into mListSyncAccount.
		for(Iterator<SyncAccount> it=mListSyncAccount.iterator(); it.hasNext();)
			if(it.next().isHideInPublish()) it.remove();
		layout.setVisibility(mListSyncAccount.size()>0?View.VISIBLE:View.GONE);
		LayoutInflater inflater=LayoutInflater.from(mActivity);
		for(int i=0; i<mListSyncAccount.size(); i++){
			SyncAccount account=mListSyncAccount.get(i);
			View row=inflater.inflate(R.layout.sync_account_enum, layout, false);
			layout.addView(row);
			// Row and checkbox both carry the position; onClick indexes mListSyncAccount with it,
			// so the list must not change while these rows are shown.
			row.setTag(i);
			row.setOnClickListener(this);
			((TextView)row.findViewById(R.id.account_name)).setText(account.accountName);
			SyncAccountService.getService().drawView((ImageView)row.findViewById(R.id.icon), account);
			// Preselected only when visiAll is true and the account is bound; the checkbox mirrors
			// toShare.
			account.toShare=visiAll && account.binded==1;
			account.checkBox=(CheckBox)row.findViewById(R.id.check);
			account.checkBox.setTag(i);
			account.checkBox.setOnClickListener(this);
			account.checkBox.setChecked(account.toShare);
		}
	}

	/** 回到页面时：用户已切换则重新加载同步帐号，从绑定页返回则刷新勾选 */
	public void checkUserSwitch(){
		// Another user is now cached: reload accounts in the background and rebuild the rows with
		// the same visiAll, but only if the load succeeded.
		if(mUidNow!=CacheService.getUid()){
			mUidNow=CacheService.getUid();
			new LoaderAsyncTask(mActivity, R.string.txt_refreshing, false){
				@Override
				protected Boolean doInBackground(Void... params) {
					return SyncAccountService.getService().loadSyncAcc(false);
				}
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if(result) initSyncAccountView(mVisiAll);
				}
			}.execute();
		}else if(mBinding && mListSyncAccount!=null){
			// Returning from a login screen: reapply each account's toShare to its checkbox and
			// clear the flag.
			mBinding=false;
			for(SyncAccount account:mListSyncAccount) account.checkBox.setChecked(account.toShare);
		}
	}

	/** 勾选的同步帐号id，逗号分隔，如"22,25"；无则"" */
	public String getAccountsChecked(){
		StringBuilder sBuilder=new StringBuilder();
		if(mListSyncAccount!=null){
			for(SyncAccount account:mListSyncAccount)
				if(account.toShare) sBuilder.append(account.accoutId).append(",");
			// Drops the trailing comma: ids 22 and 25 give "22,25," which becomes "22,25"; with
			// nothing checked the result stays "".
			if(sBuilder.length()>1) sBuilder.setLength(sBuilder.length()-1);
		}
		return sBuilder.toString();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.content://关闭弹出列表框
			dismissPopWnd();
			break;
		case R.id.emotion://选择一个emotion
			// The tag is the position in EMOTION_RES set by EmotionAdapter; the span labelled
			// "[description]" is appended at the end or inserted at the cursor, and nothing
			// happens if the drawable is missing.
			int index=mEditText.getSelectionStart();
			int resId=(Integer)view.getTag();
			Drawable drawable=MyEnvironment.getDrawable(Const.EMOTION_RES[resId]);
			if(drawable!=null){
				Spannable spa=TextFormater.getImageSpan("["+Const.EMOTION_DES[resId]+"]", drawable);
				if(index==mEditText.getText().length()){
					mEditText.append(spa);
				}else {
					mEditText.getEditableText().insert(index, spa);
				}
				useEmotion=true;
			}
			break;
		case R.id.insert_aita://选择AT
		case R.id.insert_topic://选择话题
		case R.id.insert_emotion:
			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);   
			 if(imm!=null) imm.hideSoftInputFromWindow( mEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
			 // The popup is built once from the theme context and reused for all three buttons.
			 if(mWndPop==null){
				 mPopView=LayoutInflater.from(MyEnvironment.getThemeContext()).inflate(R.layout.pop_wnd_select, null);
				 mPopView.findViewById(R.id.insert_del).setOnClickListener(this);
				 mGridView=(GridView)mPopView.findViewById(R.id.grid);
				 mWndPop=new PopupWindow(mPopView);
				 mWndPop.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);//关注，让它正确处理
			 }
			 // A tap while open closes the popup and restores the keyboard only for the button
			 // that opened it; loadData still runs below, so mAction changes even then.
			 if(mWndPop.isShowing()){
				dismissPopWnd();
				if(view.getId()==mAction) AppHelper.showSoftInput(mActivity, mEditText);
			}else{ 
				AppHelper.hideSoftInput(mEditText.getWindowToken());
				if(mViewForPopWnd==null){
					mWndPop.setWindowLayoutMode(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
					mWndPop.showAsDropDown(mEditText, 0, 0);
				}else{
					mViewForPopWnd.setVisibility(View.VISIBLE);
					mWndPop.setHeight(mViewForPopWnd.getLayoutParams().height);
					mWndPop.setWidth(LayoutParams.MATCH_PARENT);
					mWndPop.showAtLocation(mEditText, Gravity.BOTTOM, 0, 0);
					mEditText.requestFocus();
				}
			}
			loadData(view.getId());//所有的都加载数据了
			break;
		case R.id.txt_sel_common://选择一条话题条目
			// Topic entries already carry their hashes from loadData; @ entries become "@name ".
			// For the empty "##" entry the cursor moves between the hashes, e.g. inserted at 7,
			// the cursor goes to 8.
			index=mEditText.getSelectionStart();
			String s=((TextView)view).getText().toString();
			if(mAction==R.id.insert_aita){
				s="@"+s+" ";
			}
			mEditText.getEditableText().insert(index, s);
			if("##".equals(s)){
				Selection.setSelection(mEditText.getEditableText(),index+1);
			}
			if(mAction!=R.id.insert_aita) {//@操作不关闭列表框
				dismissPopWnd();
				imm=(InputMethodManager)mActivity.
						getSystemService(Context.INPUT_METHOD_SERVICE);
				if(imm!=null) imm.showSoftInput(mEditText,InputMethodManager.SHOW_IMPLICIT);
			}
			break;
		case R.id.layout_sync_account:
		case R.id.check:{
			// An unbound account opens its login screen; the check follows toShare when back.
			SyncAccount account=mListSyncAccount.get((Integer)view.getTag());
			if(account.binded!=1){
				mBinding=true;
				// If the guest check fails, mBinding stays set and the checkbox is reset to
				// toShare below; otherwise the account is cached under "SyncAccount" before the
				// login activity starts.
				if(AppHelper.checkGuestPermission(mActivity, account)){
					CacheService.set("SyncAccount", account);
					mActivity.startActivity(new Intent(mActivity, account.getLoginActClass()));
				}
			}else account.toShare=!account.toShare;
			account.checkBox.setChecked(account.toShare);
			break;
		}
		case R.id.insert_del:
			// Sends a single key-down DEL to the editor so it deletes as if the key were pressed.
			mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,KeyEvent.KEYCODE_DEL));
			break;
		case R.id.insert_location:
			// Three states: a fix is held, so clear it and store 0; idle, so start a search with
			// failure toasts; searching, so cancel and store 0.
			if(mLbsInfo!=null){
				mLbsInfo=null;
				mLbsIView.setImageResource(R.drawable.insert_lbs);
				Prefers.getPrefers().setValue("5000", 0);
				Toast.makeText(mActivity, "位置信息已关闭",Toast.LENGTH_SHORT).show();
			}else{
				if(mLbsListener==null) {
					openGPSSettings(true);
				}else {
					stopLocation();
					mLbsIView.setImageResource(R.drawable.insert_lbs);
					Prefers.getPrefers().setValue("5000", 0);
				}
			}
			break;
		}
	}
	
	/**arg 打开提示*/
	private void openGPSSettings(boolean arg) {
		// arg only controls the toast when no location service is available; the start from
		// loadControls passes false.
		mLocationManager=(LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		if(mLocationManager==null) {
			if(arg) Toast.makeText(mActivity, "获取定位服务失败！",Toast.LENGTH_SHORT).show();
		}else{
			if(mLbsListener==null) mLbsListener=new LbsListener();
			// Built once: one turn per five seconds, repeated up to 100 times, around the icon's
			// centre.
			if(mLbsAnimation==null){
				mLbsAnimation=new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, 
						Animation.RELATIVE_TO_SELF, 0.5f);
				mLbsAnimation.setDuration(LBS_TIME_OUT/2);
				mLbsAnimation.setRepeatCount(100);
				mLbsAnimation.setInterpolator(new LinearInterpolator());
			}
			mLbsIView.setImageResource(R.drawable.progress_circle);
			mLbsIView.clearAnimation();
			mLbsIView.startAnimation(mLbsAnimation);
			// Every enabled provider except the passive one reports to the same listener with no
			// time or distance limit.
			List<String> list=mLocationManager.getProviders(true);
			if(list!=null){
				for(String provider:list){
					if(LocationManager.PASSIVE_PROVIDER.equals(provider)) continue;
					mLocationManager.requestLocationUpdates(provider, 0, 0, mLbsListener);
				}
			}
			// The timeout fires after ten seconds unless stopLocation removes it first.
			mHandler.sendEmptyMessageDelayed(MSG_LBS_TIMEOUT,LBS_TIME_OUT);
			// At most one poll thread runs; a Baidu service is created and started here only if
			// none was supplied through setBaiduLocService.
			if(!Helper.isActive(mLocationPollThread)) {
				if(mBaiduLocService==null) {
					mBaiduLocService=new BaiduLocService();
					mBaiduLocService.start();
				}
				mLocationPollThread=new LocationPollThread();
				mLocationPollThread.start();
			}
		}
	}
	
	private class LocationPollThread extends Thread{
		@Override
		public void run() {
			// Returns at once if the search was already stopped or no Baidu service exists.
			if(mLbsListener==null || mBaiduLocService==null) return;
			// Sleeps 1000 ms but counts 1100 per pass, so i starts a pass at 0, 1100, up to 9900:
			// at most ten polls.
			for(int i=0; i<LBS_TIME_OUT;){
				Helper.threadSleep(1000);
				i+=1100;
				Location lo=mBaiduLocService.getLocation();
				if(lo!=null) {
					// Handed to the handler so the listener runs on the handler's thread, not on
					// this one.
					mHandler.sendMessage(mHandler.obtainMessage(MSG_LBS_POLLED, lo));
					return;
				}
			}
		}
	}
	
	/**
	 * Returns false when there is no manager or the query throws.
	 */
	private boolean isLocationProviderEnable(String provider){
		try{
			if(mLocationManager!=null){
				return mLocationManager.isProviderEnabled(provider);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	private  void loadData(int which){
		mAction=which;
		// The list shows topics and @ names; the grid shows emotions.
		ListView listView=(ListView) mPopView.findViewById(android.R.id.list);
		listView.setVisibility(which==R.id.insert_emotion?View.GONE: View.VISIBLE);
		mGridView.setVisibility(which==R.id.insert_emotion?View.VISIBLE: View.GONE);
		if(which==R.id.insert_topic){//话题
			((TextView)mPopView.findViewById(R.id.title)).setText("推荐话题:");
			// Built once: each topic "abc" becomes "#abc#", and "##" goes first as an empty entry;
			// the load runs synchronously on the click thread.
			if(mAdapterTopic==null){
				List<String> list=new VBlogService().loadTopics(false);
				int len=list.size();
				for(int i=0; i<len; i++) list.set(i, "#" + list.get(i) + "#");
				list.add(0, "##");
				mAdapterTopic=new TxtSelAdapter(mActivity);
				mAdapterTopic.setClickListener(this);
				mAdapterTopic.setListItems(list);
			}
			if(listView.getAdapter()!=mAdapterTopic) listView.setAdapter(mAdapterTopic);
		}else if(which==R.id.insert_emotion){//表情
			((TextView)mPopView.findViewById(R.id.title)).setText("插入表情:");
			// Built once from EMOTION_RES in order, so a cell's position equals its EMOTION_RES
			// index.
			if(mAdapterEmotion==null){
				mAdapterEmotion=new EmotionAdapter();
				ArrayList<Integer> list=new ArrayList<Integer>(Const.EMOTION_RES.length);
				for(int i=0,len=Const.EMOTION_RES.length; i<len; i++){
					list.add(Const.EMOTION_RES[i]);
				}
				mAdapterEmotion.setListItems(list);
			}
			if(mGridView.getAdapter()!=mAdapterEmotion) mGridView.setAdapter(mAdapterEmotion);//emotion每个都加载
		}else if(which==R.id.insert_aita){//@
			((TextView)mPopView.findViewById(R.id.title)).setText("@一个谁:");
			// Rebuilt while the adapter is missing or empty or fewer than two loads have run; only
			// the first load passes true as the first argument, after which the cached adapter is
			// reused.
			if(mAdapterAT==null || mAdapterAT.getCount()==0 || mCountLoadAT<2){//只加载两次原始数据
				List<String> list=new UserService().loadATObject(mCountLoadAT==0,false);
				mAdapterAT=new TxtSelAdapter(mActivity);
				mAdapterAT.setClickListener(this);
				mAdapterAT.setListItems(list);	
				mCountLoadAT++;
			}
			if(listView.getAdapter()!=mAdapterAT) listView.setAdapter(mAdapterAT);
		}
	}
	
	private class EmotionAdapter extends ListBaseAdapter<Integer>{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Recycled cells keep the id R.id.emotion and this click listener, so only the tag and
			// image change on rebind.
			if(convertView==null){
				imageView=new ImageView(mActivity);
				convertView=imageView;
				imageView.setPadding(0, 20, 0, 20);
				convertView.setId(R.id.emotion);
				convertView.setBackgroundResource(R.drawable.bg_unit_words_del_selector);
				convertView.setOnClickListener(PublishViewHelper.this);
			}else{
				imageView=(ImageView)convertView;
			}
			int resId=getItem(position);
			imageView.setImageResource(resId);
			imageView.setTag(position);
			return convertView;
		}
	}
	
	private void stopLocation(){
		// Does nothing unless a search is active; clearing mLbsListener marks the search as
		// stopped for onClick and the handler, and callers reset the icon themselves.
		if(mLocationManager!=null && mLbsListener!=null){
			mLocationManager.removeUpdates(mLbsListener);
			mLbsListener=null;
			mLbsIView.clearAnimation();
			if(mHandler!=null) mHandler.removeMessages(MSG_LBS_TIMEOUT);
		}
	}
	
	private class LocalHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_LBS_TIMEOUT:
				// The message differs only when both GPS and network are disabled; the icon is
				// reset and 0 stored, so the next PublishAct does not auto-start.
				String message="定位失败！";
				if(!isLocationProviderEnable(LocationManager.GPS_PROVIDER) && 
						!isLocationProviderEnable(LocationManager.NETWORK_PROVIDER)){
					message="您的位置服务似乎还没有打开！";
				}
				stopLocation();
				mLbsIView.setImageResource(R.drawable.insert_lbs);
				Prefers.getPrefers().setValue("5000", 0);
				Toast.makeText(mActivity,message, Toast.LENGTH_SHORT).show();
				break;
			case MSG_LBS_POLLED:
				// Polled fixes count only while a search is still running.
				if(mLbsListener!=null) mLbsListener.onLocationChanged((Location) msg.obj);
				break;
			}
		}
	}
	
	private class LbsListener implements LocationListener{
		public LbsListener(){
		}
		@Override
		public synchronized void onLocationChanged(Location location) {
			if(location!=null){
				// Latitude 39.9 and longitude 116.4 give "39.9,116.4"; storing 1 makes the next
				// PublishAct start location again.
				mLbsInfo=location.getLatitude()+ "," + location.getLongitude();
				stopLocation();
				mLbsIView.setImageResource(R.drawable.insert_lbs_);
				Prefers.getPrefers().setValue("5000", 1);
			}
		}
		@Override
		public void onProviderDisabled(String provider) {
			
		}
		@Override
		public void onProviderEnabled(String provider) {
			
		}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
