/*
 * Splash screen that shows a start-up poster, logs in in the background, and after a delay hands
 * off to the next screen. The poster is an ad when a wide enough one is cached. onCreate picks the
 * image and delay, fills name_passwords through prepareAccount, starts LoginThread and posts
 * MSG_WHAT_END to MyHandler. Either that message or a tap on the poster calls enterMain, which
 * picks the guide gallery, login choice, main screen or the ad's web page. LoginThread's result
 * handling and enterMain both lock on the activity.
 */
package com.bravatro.weibo;

import a.Config;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravatro.weibo.clientService.AdJobber;
import com.bravatro.weibo.clientService.AsyncRLogger;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.SyncAccountService;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.model.Ad;
import com.bravatro.weibo.model.AdRefer;
import com.bravatro.weibo.service.AppService;
import com.bravatro.weibo.service.CacheType;
import com.bravatro.weibo.service.UserService;
import com.bravatro.weibo.store.LoginUser;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class InitialAct extends Activity implements View.OnClickListener{
	/**
	 * Created during field initialization on the UI thread, so the delayed end message runs
	 * enterMain on that thread.
	 */
	MyHandler handler = new MyHandler();
	private static final int MSG_WHAT_END = 100;
	private String[] name_passwords;
	Ad mAd;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Logger.w("InitialAct oncreate............pid="+ android.os.Process.myPid());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.initial);
		ImageView view = (ImageView)findViewById(R.id.initial_poster);
		// ad position 1: start-up poster
		AdRefer key = new AppService().loadPositionAd(1, null, CacheType.ONLY);
		Ad ad = AdJobber.getThis().getAd(key);
		if(ad != null){
			Drawable d = ad.getAdDrawable();
			// Only a drawable wider than 320 px replaces the default poster and becomes clickable;
			// a narrower ad is dropped by setting ad to null, so it cannot change the delay below
			// either.
			if(d != null && d.getIntrinsicWidth()>320){
				view.setImageDrawable(d);
				view.setOnClickListener(this);
				mAd = ad;
				AdJobber.getThis().putEvent(AsyncRLogger.ACT_AD_SHOWED, 1, "0", mAd.id, 0, 0);
			}else{
				ad = null;
				if(d != null)
					Logger.w("Initial post ad Drawable wh = "+ d.getIntrinsicWidth()+" "+d.getIntrinsicHeight());
			}
		}
		// Falls back to the bundled poster when no ad was accepted.
		if(view.getDrawable() == null)
			view.setImageResource(R.drawable.poster);
		int delayTime = Initial_Time_Max;
		prepareAccount();
		Thread loginThread = new LoginThread();
		loginThread.start();
		// Initial_Time_Max is 1000 and Initial_Time_Min*4 is 400, so this holds whenever an ad was
		// accepted; a duration of 2–10 seconds replaces the delay, e.g. 5 gives 5000 ms, while 1
		// or 11 keeps 1000 ms.
		if(delayTime > Initial_Time_Min * 4 && ad != null){
			int adDelay = ad.duration;
			if(adDelay > 1 && adDelay <= 10)
				delayTime = adDelay*1000;
		}
		handler.sendEmptyMessageDelayed(MSG_WHAT_END,delayTime );
		// Warns when under 10 MB (10*1024*1024 bytes) of external storage is free; the splash
		// continues either way.
		if(Helper.getAvailableExternalMemorySize()<10*1024*1024){
			Toast.makeText(this, "SD卡存储空间不足！", Toast.LENGTH_SHORT).show();
		}
		// Records the launch time under the PushVideoTimeLast preference.
		Prefers.getPrefers().setSharePreference(new String[]{
			"PushVideoTimeLast"
		}, new Long[]{System.currentTimeMillis()});
	}
	private class LoginThread extends Thread{
		public void run(){
			if(name_passwords[0] == null || name_passwords[1] == null){
				SyncAccountService.getService().checkSyncAcc();
				return;
			}
			UserService service = new UserService();
			// login blocks on the network on this thread; its result is applied under the activity
			// lock so it does not interleave with enterMain.
			LoginUser user = service.login(name_passwords);
			synchronized (InitialAct.this) {
				if(user != null){
					CacheService.getService().cacheUser(user);
				}else{
					String err = service.getErrCode();
					// On error code "40022" the password entry is cleared; if enterMain runs after
					// this, it routes to the guide or login choice screen instead of the main
					// screen.
					if("40022".equals(err)){
						name_passwords[1] = null;
					}
				}
			}
		}
	}
	class MyHandler extends Handler{
		public void handleMessage(Message msg) {
			switch(msg.what){
				case InitialAct.MSG_WHAT_END:
					// The timer path passes false, so an ad URL is opened only after a tap.
					enterMain(false);
					finish();
					break;
			}
		}
	}
	private void prepareAccount() {
		//取得预先登录名字、密码
		name_passwords = Prefers.getPrefers().getLoginAccount();
		// A missing name or password falls back to the visitor account with a null third entry, so
		// both entries are non-null when LoginThread starts.
		if(name_passwords[0] == null || name_passwords[1] == null) {
			name_passwords[0] = "Visitor*User";
			name_passwords[1] = "no";
			name_passwords[2] = null;
		}
	}
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.initial_poster:
			// Cancels the pending timer so enterMain does not run a second time after the tap.
			handler.removeMessages(MSG_WHAT_END);
			enterMain(true);
			finish();
			if(mAd != null)
				AdJobber.getThis().putEvent(AsyncRLogger.ACT_AD_IMG_CLICK, 1, "0", mAd.id, 0, 0);
			break;
		}
	}
	//返回键失效
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	final static int Initial_Time_Min = 100;
	final static int Initial_Time_Max = 1000;
	/**
	 * Synchronized with LoginThread's update so the credential check below sees the login outcome
	 * either fully applied or not at all.
	 */
	private synchronized void enterMain(boolean bClick) {
		// The poster must already be laid out for getHeight to be meaningful; a zero height would
		// make dh the whole screen minus the status bar.
		int dh = MyEnvironment.ScreenH- ((ImageView)findViewById(R.id.initial_poster)).getHeight()- MyEnvironment.StatusBarHeight;
		if(dh>0 && dh < MyEnvironment.StatusBarHeight * 3) {}
		MyEnvironment.MenuBarHeight = dh;
		Intent intent = new Intent();
		//微信注册
		IWXAPI api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");   
		// Registration with WeChat happens only when its app is installed.
		if(api !=null && api.isWXAppInstalled()){
			api.registerApp("WX_APP_ID_PLACEHOLDER");
		}
		//微博注册
		IWeiboShareAPI weiboAPI = WeiboShareSDK.createWeiboAPI(this, "WB_APP_KEY_PLACEHOLDER");   
		if(weiboAPI!=null)
			weiboAPI.registerApp();
		
		final Prefers prefers = Prefers.getPrefers();
		// prepareAccount leaves both entries non-null, so this branch is taken when LoginThread
		// has cleared the password after error 40022.
		if(name_passwords == null || name_passwords[0] == null || name_passwords[1] == null){
			// The "51" flag makes the guide and shortcut creation happen once; later users without
			// credentials go to LoginChoiceAct.
			if(Config.GALLERY_HELP_EXIST && !prefers.exist("51")){
				//新手导引
				prefers.setValue("51", 1);
				intent.setClass(this, PrefaceGallery.class);
				createShortcut();
			}else
				intent.setClass(this, LoginChoiceAct.class);
		}else{
			// Caches a default user when no login has been cached yet, e.g. when the timer fired
			// before the background login returned.
			if(!CacheService.logined()){
				CacheService.getService().cacheDefaultUser();
			}
			intent.setClass(this, MainFragmentAct.class);
			// Only a tap on an accepted ad whose current resource has a URL opens WebviewAct with
			// that URL instead of the main screen.
			if(bClick && mAd != null){
				Ad.AdRes ar = mAd.getNow();
				if(ar != null && ar.adUrl != null)
					intent.setClass(this, WebviewAct.class).putExtra("Url", ar.adUrl);
			}
		}
		// Overrides any target chosen above: while preference "71" is not 2 the guide gallery is
		// shown, and setting it to 2 (and "51" to 1) limits this to one time.
		if(Config.GALLERY_HELP_EXIST && prefers.getValue("71",0) != 2){
			//新手导引
			intent = new Intent(this, PrefaceGallery.class);
			prefers.setValue("51", 1);
			prefers.setValue("71",2);
		}
		startActivity(intent);
	}
	
	private void createShortcut() {
		// Launcher broadcast asking the home screen to add an icon that starts InitialAct;
		// "duplicate" false asks it not to add a second copy.
		Intent addShortCutIntent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.app_name_cn));
		addShortCutIntent.putExtra("duplicate", false);

		ComponentName comp = new ComponentName(this, InitialAct.class);
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
		addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);

		Intent.ShortcutIconResource icon = Intent.ShortcutIconResource.fromContext(this,R.drawable.logo);
		addShortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		sendBroadcast(addShortCutIntent);
	}
}
