/*
 * Holds app-wide screen state. The singleton instance tracks created activities in mHistoryList
 * and prunes it, while static members keep the main MainFragmentAct, apply the theme locale, and
 * run logout, user switch and exit. Activities call instance.onCreate and onDestroy from their
 * lifecycle. onDestroy only sets existDestroy; the next onCreate drops finished screens from the
 * end, then trims long histories and long runs of BlogDetailAct screens. Instances built with an
 * activity also serve as the BaseFrame of a tab-bar screen: they inflate its layout into
 * frame_user, mark the selected tab and send taps on other tabs to MainFragmentAct.
 */
package com.bravatro.weibo;

import a.Config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bravatro.weibo.blog.BlogDetailAct;
import com.bravatro.weibo.clientService.AdJobber;
import com.bravatro.weibo.clientService.CacheService;
import com.bravatro.weibo.clientService.CheckService;
import com.bravatro.weibo.clientService.TransferService;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.component.IntentFactory;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.service.AndroidService;
import com.bravatro.weibo.store.VBlogDB;
import com.bravatro.weibo.user.AccountInfoEditAct;
import com.bravatro.weibo.user.LoginChoiceAct;
import com.bravatro.weibo.widget.ToastPopWnd;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class BaseFrameUser implements BaseFrame, View.OnClickListener{

	public static BaseFrameUser instance=new BaseFrameUser();
	static MainFragmentAct _baseMainAct;
	LinkedList<Activity> mHistoryList = new LinkedList<Activity>();
	/**
	 * Number of BlogDetailAct screens created in a row at the end of the history; any other
	 * activity resets it to 0.
	 */
	int mCountContinueBlogAct;
	/**
	 * Set by onDestroy so the next onCreate knows finished screens may sit at the end of the
	 * history.
	 */
	boolean existDestroy;

	/**
	 * Bit flags for the title bar; setBar relies on them being consecutive powers of two starting
	 * at 0x0002.
	 */
	public static final int BAR_VISIBLE_REFRESH=0x0002;
    public static final int BAR_VISIBLE_RELIST=0x0004;
    public static final int BAR_VISIBLE_BACK=0x0008;
    public static final int BAR_VISIBLE_SUBMIT=0x0010;

	Activity mActivity;
	/**
	 * View id of the selected tab, compared with the clicked view's id; 0 matches no tab.
	 */
	int mBarIndex;

	BaseFrameUser() {
	}

	public BaseFrameUser(Activity activity, int resLayoutId, int barIndex) {
		this(activity, resLayoutId, true, barIndex);
	}

	/** A screen in frame_user: title bar, the layout, and the main tab bar with barIndex selected (0: none). */
	public BaseFrameUser(Activity activity, int resLayoutId, boolean inSession, int barIndex) {
		CheckService.getThis().setActive();
		themeSwitch(activity, MyEnvironment.themeLocale);
		mActivity = activity;
		mBarIndex = barIndex;
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.frame_user, null);
		inflater.inflate(resLayoutId, (ViewGroup) view.findViewById(R.id.container_view), true);
		activity.setContentView(view);
		for (int id : MainFragmentAct.BAR_IDS) {
			View bar = view.findViewById(id);
			// Only the tab whose id equals barIndex is selected, and every tab gets this object as
			// its click listener.
			bar.setSelected(id == barIndex);
			bar.setOnClickListener(this);
		}
		AppHelper.defalutListView((ListView) activity.findViewById(android.R.id.list));
		if (!CacheService.logined() && inSession)
			CacheService.getService().cacheDefaultUser();
	}

	@Override
	public void setBar(int barStyle, String title) {
		((TextView) mActivity.findViewById(R.id.title)).setText(title);
		int[] ids = {R.id.refresh, R.id.relist, R.id.back, R.id.submit};
		for (int i = 0; i < ids.length; i++)
			if ((barStyle & (BAR_VISIBLE_REFRESH << i)) != 0)
				mActivity.findViewById(ids[i]).setVisibility(View.VISIBLE);
	}

	@Override
	public void resume() {
		onResume(mActivity);
		CheckService.getThis().setActive();
	}

	@Override
	public void onKeyBack() {
		// exit finishes every tracked screen and stops services before this screen itself
		// finishes.
		exit();
		mActivity.finish();
	}

	@Override
	public void onClick(View v) {
		// Another tab opens the main screen on that tab.
		if (v.getId() != mBarIndex)
			mActivity.startActivity(new Intent(mActivity, MainFragmentAct.class).putExtra("BarIndex", v.getId()));
	}

	/** The once-only nickname/phone check (Prefers.KEY_ONCE_NICK_PRIVATE_CHECK) is still to run. */
	public boolean isNickPrivateCheck() {
		return !Prefers.getPrefers().exist(Prefers.KEY_ONCE_NICK_PRIVATE_CHECK);
	}

	/** Runs it once: a signed-in user without a nickname is sent to the account info editor (nickname, phone binding). */
	public void checkNickTelPrivate() {
		// The key is written before the check, so the check runs only once even when no editor is
		// opened.
		Prefers.getPrefers().setValue(Prefers.KEY_ONCE_NICK_PRIVATE_CHECK, 1);
		if (!CacheService.isGuestLogin() && Helper.isNullEmpty(CacheService.getLoginUser().nickName))
			mActivity.startActivity(new Intent(mActivity, AccountInfoEditAct.class));
	}

	public static BaseFrameUser getThis() {
		if (instance == null)
			instance = new BaseFrameUser();
		return instance;
	}

	public void onCreate(Activity activity) {

		//clear destroy
		if(existDestroy){
			Activity tmpAct;
			// Pops finished screens from the end only and stops at the first live one; each popped
			// BlogDetailAct lowers the consecutive count.
			while(mHistoryList.size()>0&&mHistoryList.getLast().isFinishing()){
				tmpAct=mHistoryList.removeLast();
				if(mCountContinueBlogAct>0&&tmpAct instanceof BlogDetailAct){
					mCountContinueBlogAct--;
				}
			}
			existDestroy=false;
		}
		
		//count memory level
		if (mHistoryList.size() > 7) {
			Iterator<Activity> alIterator=mHistoryList.iterator();
			while (alIterator.hasNext()) {
				if(alIterator.next().isFinishing())
					alIterator.remove();
			}
			if (mHistoryList.size() > 7) {
				mHistoryList.remove(3).finish();
				// After the first removal the old position 4 has moved to 3, so the same index
				// takes the next screen.
				mHistoryList.remove(3).finish();
			}
		}
		
		//count continue blog act
		if(activity instanceof BlogDetailAct) mCountContinueBlogAct++;
		else mCountContinueBlogAct=0;
		// On the third BlogDetailAct in a row with history [X, B1, B2], B2 is kept, B1 is finished
		// and the count drops to 2. That gives [X, B2] before B3 is added.
		if(mCountContinueBlogAct>2 && mHistoryList.size()>=2){
			Activity last=mHistoryList.removeLast();
			mHistoryList.removeLast().finish();//close current visible act
			mHistoryList.add(last);
			mCountContinueBlogAct--;
		}
		
		// The new activity is always appended last, after any pruning.
		mHistoryList.add(activity);
	}

	public void onDestroy(Activity activity) {
		existDestroy=true;
		ToastPopWnd.cancel(activity);		
	}

	public static void onResume(Activity activity) {
		themeSwitch(activity, MyEnvironment.themeLocale);
	}

	public static void goHomeActivity(Activity activity) {
		// If the main screen is alive, it is brought back with CLEAR_TOP and SINGLE_TOP, and it
		// serves as the context when activity is null. Otherwise history is cleared and
		// Config.DEFAULT_INTENT_CLASS is started. When both are null nothing happens.
		if (_baseMainAct != null) {
			if (activity==null) activity=_baseMainAct;
			Intent intent=new Intent(activity, MainFragmentAct.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		}else if(activity!=null){
			BaseFrameUser.clearHistoryAct();
			Class<?> mainapp=Config.DEFAULT_INTENT_CLASS;
			Intent intent = new Intent(activity, mainapp);
			activity.startActivity(intent);
		}
	}

	public Activity getTopActivity() {
		// The main screen is preferred over the history; with neither, null is returned.
		return _baseMainAct != null ? _baseMainAct : mHistoryList.size() > 0 ? mHistoryList.getLast() : null;
	}

	public static boolean isExistBaseActivity() {
		return _baseMainAct != null;
	}

	public static void setBaseMainAct(MainFragmentAct act) {
		_baseMainAct = act;
	}

	public static MainFragmentAct getBaseMainAct() {
		return _baseMainAct;
	}

	/**
	 * if task root, goto mainconsole
	 */
	public static void goMainConsoleIfRoot(Activity act, int barIndex){
		if(act.isTaskRoot()){
			act.startActivity(IntentFactory.getMainFragment(act, false, barIndex));
		}
	}
	
	/**
	 * clear user data, stop services, reset user and go to login choice.
	 */
	public static void logout(Activity cur){
		Logger.w("logout...........");

		//clear db, preferData, cache
		VBlogDB bdb=new VBlogDB();
		bdb.deleteUserData();
		CheckService.getThis().stopService();
		Prefers.getPrefers().logout();

		TransferService.closeService();
		CacheService cacheService = CacheService.getService();
		cacheService.resetUser();
		// finish only schedules the close, so cur can still start LoginChoiceAct afterwards;
		// clearHistoryAct then finishes every other tracked screen and the main screen.
		cur.finish();
		
		clearHistoryAct();

		Intent intent=new Intent(cur, LoginChoiceAct.class);
		cur.startActivity(intent);
		
	}
	
	/**
	 * clear database and history but dont reset user
	 */
	public static void loginSwitch(Activity cur){
		Logger.w("switch user...........");
		VBlogDB bdb=new VBlogDB();
		bdb.deleteUserData();

		clearHistoryAct();
		cur.finish();		
		// Unlike logout, the user is not reset, and the main screen opens on the bar_main_more
		// tab.
		cur.startActivity(new Intent(cur, MainFragmentAct.class).putExtra("BarIndex", R.id.bar_main_more));
	}
	
	public static void themeSwitch(Context context, Locale themeLocale){
		// The comparison is by reference: once MyEnvironment.themeLocale holds the same object as
		// the default locale, later calls with it do nothing.
		if(Locale.getDefault()!=themeLocale){
			Locale locale;
			if(themeLocale!=null){
				locale=themeLocale;
			}else{
				// With no theme locale yet, the stored ThemeIndex (0 when unset) picks the locale.
				int themeIndex=Prefers.getPrefers().getValue("ThemeIndex", 0);
				locale=ThemeSkinAct.getLocale(themeIndex);
			}				
			// An equal locale only records the default. A different one becomes the JVM default
			// and is pushed into the resources configuration so resources resolve in it.
			if(locale.equals(Locale.getDefault()))
				MyEnvironment.themeLocale=Locale.getDefault();
			else{
				MyEnvironment.themeLocale=locale;
				Resources rs=context.getResources();
				Locale.setDefault(locale);
				Configuration config = rs.getConfiguration();
				DisplayMetrics dm = rs.getDisplayMetrics();
				config.locale=locale;
				rs.updateConfiguration(config, dm);
			}
		}
	}
		
	public void clearHistoryLeveVisible() {
		int size = mHistoryList.size();
		// Finishes the oldest half, rounded down: with 5 entries the first 2 are finished and 3
		// stay.
		int stayCount = size / 2;
		for (int i = 0; i < stayCount; i++) {
			Activity activity = mHistoryList.removeFirst();
			activity.finish();
		}
	}

    public static void clearHistoryAct() {
    	LinkedList<Activity> ls = instance.mHistoryList;
    	for(Activity activity:ls){
    		activity.finish();
    	}
    	// The list is cleared after the loop, because removing entries during the for-each would
    	// throw ConcurrentModificationException.
    	ls.clear();
    	if (_baseMainAct != null) {
    		_baseMainAct.finish();
    		_baseMainAct = null;
    	}
    }
    
    /**
     * save cache data
     */
    public static void savePersistBeforeLeave(){
    	CacheService.getService().resetFileCacheSize(-1);
    }
    
    public static void exit(){
    	clearHistoryAct();
		savePersistBeforeLeave();
		CheckService.getThis().stopService();
		AdJobber.getThis().free();
		// While Wi-Fi is up and the transfer service is active, AndroidService, the logger and
		// preferences are left running; otherwise they are stopped and freed.
		if(NetManager.isWifiConnected()&&TransferService.getService().isActive()){
			//先不关，等会儿再关吧
		}else{
			AndroidService.stopThis();
			MyEnvironment.checkStorePath();
			Logger.getThis().checkInit();
			Prefers.getPrefers().free();	
			Logger.w("app hide........pid="+android.os.Process.myPid());
		}
    }
}
