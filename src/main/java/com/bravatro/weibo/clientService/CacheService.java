/*
 * Holds the logged-in user's state and a session key-value map in one instance kept in the
 * application cache. cacheUser copies a LoginUser into memory and preferences, then runs
 * user-change handling, starts services and clears the in-memory caches. cacheDefaultUser rebuilds
 * a LoginUser from preferences, using the guest account when none is saved, and passes it to
 * cacheUser; getLoginUser calls it lazily. checkCacheExpire prunes cache directories on a schedule
 * and records the cleared size. The static session helpers read, take or set values in
 * mSessionContext, including per-class data-change flags.
 */
package com.bravatro.weibo.clientService;

import android.content.Context;
import android.os.Environment;

import com.bravatro.weibo.BaseFrameHead;
import com.bravatro.weibo.FunApplication;
import com.bravatro.weibo.common.FileIO;
import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;
import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.Prefers;
import com.bravatro.weibo.store.LoginUser;

import java.io.File;
import java.util.HashMap;

public class CacheService{
	private static CacheService mService;

	/**
	 * cacheUser sets this to whether the account name equals "Visitor*User".
	 */
	private boolean GuestLogining=true;
	private boolean isUserChangeHappened;
	private boolean isAppUpgraded;

	//--------------------------------------以下为CacheService部分
	
	private CacheService(){}
	
	/**
	 * The instance is kept in the application cache and reused from there. With no context, an
	 * unregistered instance is used.
	 */
	private static CacheService init(Context context){
		if(mService==null){
			if(context!=null){
				FunApplication application=(FunApplication) context.getApplicationContext();
				mService=(CacheService) application.getCache(FunApplication.CACHE_INDEX_CacheService);
				if(mService==null){
					mService=new CacheService();
					application.setCache(FunApplication.CACHE_INDEX_CacheService,mService);
				}
			}else{
				mService=new CacheService();
				Logger.e("CacheService  into wrong cache.......");
			}
		}
		
		return mService;
	}
	public static CacheService getService(){
		return mService==null?init(FunApplication._BaseContext):mService; 
	}
	
	/**
	 * Any non-null token counts, including "token_unknow", which cacheDefaultUser uses when no
	 * token is stored.
	 */
	public  static boolean logined(){
		return getService().userToken!=null;
	}
	public  static String getToken(){
		return getService().userToken;
	}
	
	public  static long getUid(){
		return getService().userId;
	}
	public static boolean isSelf(long uid){
		return getService().userId==uid;
	}
	
	public static LoginUser getLoginUser(){
		LoginUser lu=getService().loginUser;
		// With no cached user, the stored account is loaded, and that runs the whole cacheUser
		// sequence with its side effects.
		if(lu==null){
			getService().cacheDefaultUser();
			lu=getService().loginUser;
		}
		
		return lu;
	}
	public static String getNick(){
		LoginUser loginUser=getService().loginUser;
		return (loginUser!=null && loginUser.nickName!=null)?loginUser.nickName:"微录客";
	}
	public static boolean isGuestLogin(){
		return getService().GuestLogining;
	}

	
	//---------------------------------------------管理本地用户与账号
	//用户账号
	public String userToken;//相当于password
	public long userId=-1;
	public  LoginUser loginUser;


	
	
	/**
	 * lu must not be null. Fields are written to the instance from getService, not necessarily
	 * this one.
	 */
	public synchronized void cacheUser(LoginUser lu){
		String token = lu.userTocken;

		CacheService cache=getService();
		cache.userToken=token;
		cache.loginUser=lu;
		cache.userId=lu.uid;
        if(token==null)
        	Logger.w("cacheUser find invalid value uid="+lu.uid+";token="+token+";user="+lu.user);
		GuestLogining="Visitor*User".equals(lu.user);


		Prefers p=Prefers.getPrefers();
		// The old uid is read before the new one is written so the comparison can detect a switch;
		// it defaults to 0, so a first login with any nonzero uid counts as a change.
		long lastUid=p.getValue("Uid", 0);
		p.setValue("Uid", lu.uid);
			p.setValue("Nick", lu.nickName);
			p.setValue("URight", lu.uRight);
			p.setValue("UToken", token);
			p.setValue(Prefers.IND_LOGIN_PROFILE, lu.profile);
			p.saveAccount(lu.user, lu.pw,lu.accountId,lu.accountOpenId);

			if(lastUid != lu.uid)
				onPostUserChange();
			
			onNewVersionInit();

		// The placeholder token does not start CheckService.
		if(!"token_unknow".equals(token))
			CheckService.getThis().startService(userId);
		
		
		TransferService.getService().boot();
		DownLoadService.getThis().checkBoot();
		
		// After every cacheUser call, XmlCache and BeanCache start empty.
		XmlCache.get().clean();
		BeanCache.get().clean();
		
		BaseFrameHead.resetCountOnCreate();
	}
	
	public void cacheDefaultUser() {
		Prefers pf=Prefers.getPrefers();
		String[] up=Prefers.getPrefers().getLoginAccount();
		// Only up[2] is reset for the guest; up[3] keeps what was loaded, so getLoginAccount must
		// return at least four entries.
		if(up[0]==null||up[1]==null){
			up[0]="Visitor*User";
			up[1]="no";
			up[2]=null;
		}

		LoginUser lu=new LoginUser();
		lu.userTocken=pf.getValue("UToken", "token_unknow");
		// With nothing stored, this gives uid -1 and the token "token_unknow".
		lu.uid=pf.getValue("Uid",-1);
		lu.nickName=pf.getValue("Nick");
		lu.uRight=pf.getValue("URight", 0);
		lu.user=up[0];
		lu.pw=up[1];
		lu.accountId=up[2];
		lu.accountOpenId=up[3];
		lu.profile = pf.getValue(Prefers.IND_LOGIN_PROFILE);
		
		cacheUser(lu);
	}

	public void resetUser(){
		CacheService cache=getService();
		cache.userId=-1;
		cache.userToken=null;
		cache.loginUser=null;
	}
	
	private void onPostUserChange() {
		Prefers p=Prefers.getPrefers();
		p.setValue("CookieClear", "1");
		p.setValue(Prefers.IND_LOGIN_SIGN,null);

		// The user info reload is queued at low priority on AsyncService.
		AsyncService.getService().put(AsyncService.SERVICE_USERINFO);
		isUserChangeHappened = true;
	}
	
	private void onNewVersionInit() {
		
	}
	
	public void notifyAppUpgrade(){
		isAppUpgraded=true;
	}
	
	
	//----------------------------系统服务
	public void checkCacheExpire(){
		long lastCheckCacheExpire=Prefers.getPrefers().getLongValue("60", 0);
		long curTime=System.currentTimeMillis();
		// Seven days is 604,800,000 ms, which fits in an int. With less than 1 GiB of external
		// space free, the interval drops to 4 hours, so the scan runs at most every 2 hours;
		// otherwise it runs at most every 3.5 days.
		long expireInterval=7*86400*1000;
		if(Helper.getAvailableExternalMemorySize()<1024*1024*1024)
			expireInterval=4*3600*1000;
		if(Math.abs(curTime-lastCheckCacheExpire) <  expireInterval/2)
			return;
		
		int fileSize=0;
		Prefers.getPrefers().setValue("60", curTime);
		// fileSize sums what clearExpire returns per directory. Images use 5 times and XML 2 times
		// the base interval.
		fileSize+=FileIO.clearExpire(new File(MyEnvironment.PATH_PROFILE),curTime, expireInterval);
		fileSize+=FileIO.clearExpire(new File(MyEnvironment.PATH_VIDEO),curTime, expireInterval);
		fileSize+=FileIO.clearExpire(new File(MyEnvironment.PATH_LV_IMG),curTime, 5*expireInterval);
		
		fileSize+=FileIO.clearExpire(new File(MyEnvironment.APP_TMP_PATH),curTime, expireInterval);
		fileSize+=FileIO.clearExpire(new File(MyEnvironment.PATH_XML),curTime, 2*expireInterval);
		resetFileCacheSize(fileSize);
	}

    public void resetFileCacheSize(int sizeClear){
    	// With -1, the stored total grows by SIZE_LOADED, e.g. 300 loaded and 1000 stored gives
    	// 1300. Any other value replaces the stored total, and SIZE_LOADED is zeroed in both
    	// cases.
    	if(sizeClear==-1)
    		sizeClear=LoaderService.getService().SIZE_LOADED+Prefers.getPrefers().getValue(Prefers.IND_CACHE_FILE_SIZE, 0);
    	LoaderService.getService().SIZE_LOADED=0;
    	Prefers.getPrefers().setValue(Prefers.IND_CACHE_FILE_SIZE, sizeClear);
    }

    public void clearSystemThumb(){
        FileIO.clearDir(new File(Environment.getExternalStorageDirectory()+"/DCIM/.thumbnails/"));
    }

	//---------------------------------------------
	HashMap<String, Object> mSessionContext=new HashMap<String, Object>();
	
	public void clearSession(){
		if(mSessionContext!=null)
			mSessionContext.clear();
	}
	public static Object get(String key,boolean del){
		return del?getService().mSessionContext.remove(key):getService().mSessionContext.get(key);
	}
	public static int getInt(String key,boolean del){
		Object o=del?getService().mSessionContext.remove(key):getService().mSessionContext.get(key);
		// A missing key gives 0.
		return (o!=null)?((Integer)o).intValue():0;
	}
	public static boolean getBoolean(String key,boolean del){
		Object o=del?getService().mSessionContext.remove(key):getService().mSessionContext.get(key);
		// A missing or non-Boolean value gives false.
		return (o!=null && o instanceof Boolean)?((Boolean)o):false;
	}
	public static void set(String key,Object val){
		if(val==null)
			getService().mSessionContext.remove(key);
		else
			getService().mSessionContext.put(key, val);
	}
	public static void setBool(String key){
		getService().mSessionContext.put(key, true);
	}
	public static boolean consumeBool(String key){
		// Any stored value counts as true, not just true, and it is removed.
		return getService().mSessionContext.remove(key)!=null;
	}
	
	public static void remove(String key){
		getService().mSessionContext.remove(key);
	}
	
	
	/**数据变化标记，reset为true时读取后清除*/
	public boolean isDataChanged(Class<?> cls,boolean reset){
		String key="CD-"+cls.getSimpleName();
		// With reset, the flag is removed as it is read, so only the first such caller after
		// notifyDataChange sees true.
		return reset?(mSessionContext.remove(key)!=null):mSessionContext.containsKey(key);
	}
	public void notifyDataChange(Class<?> cls){
		mSessionContext.put("CD-"+cls.getSimpleName(), true);
	}
}
