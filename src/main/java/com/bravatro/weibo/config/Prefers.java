/*
 * Keeps app settings as string key-value pairs in an in-memory HashMap loaded from ConfigDB, plus
 * a second store addressed by int index that is loaded from ArrayKVDB. The setValue overloads
 * update the cached copy and then write the matching database row. Typed getters parse the cached
 * strings and fall back to a caller default. Instances come from the lazily created singleton in
 * getPrefers, whose constructor also raises the stored version to Define.APP_VER_CODE. A bit mask
 * stored under KEY_COUNTS_INDI_NEW and cached in indicator records which "new" markers were
 * dismissed, and the account helpers store and read login credentials.
 */
package com.bravatro.weibo.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.store.ArrayKVDB;
import com.bravatro.weibo.store.ConfigDB;

import java.util.HashMap;

// KEY-VALUE local pref store
public class Prefers {
	//key of map data
	public final static String KEY_LBS_CITY_LAST="CityLast";
	public final static String KEY_LOCATION="1";
	
	public final static String KEY_LAST_GALLERY_VER="71";
	public final static String KEY_USER_NAME="Name";
	public final static String KEY_USER_PASSWORD="Pass";
	
	public final static String KEY_CHECK_INTERVAL="CheckInterval";
	public final static String KEY_AUTO_CHECK="AutoCheck";
	public final static String KEY_BLOG_STYLE="Style";
	public final static String KEY_BLOG_HOT_STYLE="StyleHot";
	public final static String KEY_SQUARE_STYLE="SquareStyle";
	public final static String KEY_NOTICE_SOUND="SoundNotice";
	public final static String KEY_THEME="ThemeIndex";//int
	
	public final static String KEY_SET_UPLOAD="100";
	public final static String KEY_SET_FULL_PLAY="101";
	public final static String KEY_SET_LIB_HOME_DEFAULT_TAB="1002";//video library tab index.
	public final static String KEY_OWNER_RT_SUFFIX="Owner_";
	/**
	 * Used as a prefix: logout clears the key built by appending "1" to it.
	 */
	public final static String KEY_USER_GROUP_SUFFIX="UGM_";

	public final static String KEY_SET_TASK_MORE_INDI="102TM";
	public final static String KEY_SET_TASK_CENTER_INDI="103TC";

	public final static String KEY_ONCE_LBS_USE="5000";// help text last show
	public final static String KEY_ONCE_HELP_CAMERA="5002";// help text last show
	public final static String KEY_ONCE_HELP_HOME="5003";// help text last show
	public final static String KEY_ONCE_CAMERA_HD="5001";// check camera camera support
	public final static String KEY_ONCE_DEVICE_ACTIVE="52";
	public final static String KEY_ONCE_INVITED_CHECK="53";// key-unique & counter
	public final static String KEY_ONCE_NICK_PRIVATE_CHECK="54";
	public final static String KEY_ONCE_PREFACE_GALLERY="51";
	public final static String KEY_LOGIN_UID="Uid";// login uid
	public final static String KEY_LOGIN_NICK="Nick";// login nick name
	public final static String KEY_LOGIN_TOKEN="UToken";// login user token
	public final static String KEY_LOGIN_URIGHT="URight";// login user validation
	public final static String KEY_MALL_UPDATE_LAST="MallLastNew";//id of newest item 3rd widget papge 
	public final static String KEY_UPGRADE_ALERT_TIME="UpgradeAlertT";
	public final static String KEY_TIPS_SQUARE_EDIT_HELP="3000";
	public final static String KEY_PUSH_VIDEO_ON="PushVideoON";
	public final static String KEY_VIDEO_UPLOAD="videoUpload";//video sending daily limited setting. json
	
	public final static String KEY_TIME_RUBBISH_CHECK="60";
	public final static String KEY_TIME_OATH_EXPIRE="61";
	public final static String KEY_COUNTS_AD_SHOW="80";
	
	public final static String KEY_SYNC_ACCOUNT="SyncAcc";
	public final static String KEY_SYNC_ACCOUNT_OPENID="SyncAccOpenId";
	public final static String KEY_WX_REFRESH_TOKEN="WxToken2";
	
	public final static String KEY_WEB_COOKIE_CLEAR="CookieClear";
	//counter
	public final static String KEY_COUNTS_INDI_NEW="801";
	
	
	//main activity bar opened.
	public final static String KEY_LAST_BAR_OP="BAR_OP";
	public final static String KEY_LAST_VER="701";
	public final static String KEY_LAST_AD_ID="70";
	public final static String KEY_LAST_SEARCH_INDEX="702";
	
	public final static String KEY_LAST_RECORD_GUIDE_TIP="703RGT";
	////////////////// end key-value ///////////////////
	
	//-----indicator start ---------
	public final static int IND_LOGIN_PROFILE=0;
	public final static int IND_LOGIN_SIGN=1;
	public final static int IND_NOTICE_NET_PLAY=2;
	public final static int IND_CACHE_FILE_SIZE=3;
	public final static int ____IND_MAX________=5;
	
	/**
	 * Mask used when KEY_COUNTS_INDI_NEW is absent; with it, indicateNew(2) gives false because
	 * 2&2 is 2, while indicateNew(1) gives true because 1&2 is 0.
	 */
	public final static int INDI_NEW_DEFAULT=0x0002;
	//-----inddicator end ----------
	static Prefers prefers=null;
	
	/**
	 * In-memory copy of the config table; every string-key read is served from here without
	 * touching ConfigDB.
	 */
	HashMap<String, String> map;
	
	ConfigDB configDB;
		
	/**
	 * -1 means the mask has not been loaded yet; each indicator method loads it from the map on
	 * first use.
	 */
	int indicator=-1;//some interface show a new icon.
	
	private Prefers(){
		configDB=new ConfigDB();
		map=configDB.getConfig();
		// A null result from ConfigDB leaves an empty map, so every lookup then returns null or
		// the caller's default.
		if(map==null)map=new HashMap<String, String>();
		
		// Missing or lower stored versions are raised: stored 5 with APP_VER_CODE 7 writes "7",
		// while stored 9 is left as is.
		if(getValue(KEY_LAST_VER, 0)<Define.APP_VER_CODE)
			setValue(KEY_LAST_VER, Define.APP_VER_CODE);

		// The array store is opened after the version check, which only uses map and configDB,
		// both already set.
		arrayKVDB=new ArrayKVDB();
		arrKV=arrayKVDB.getKV();
	}
	
	
	public static Prefers getPrefers(){
		if(prefers==null)
			prefers=new Prefers();
		return prefers;
	}

	/**
	 * Only drops the static reference; callers still holding this object keep using its caches.
	 */
	public void free(){
		prefers=null;
	}
	
	/**
	 * Returns an array parallel to keys, with null wherever a key has no entry.
	 */
	public String[] getValues(String[] keys){
		String[] values=new String[keys.length];
		int i=0;
		for(String inx : keys){
			values[i++]=map.get(inx);
		}
		return values;
	}

		
	public String getValue(String key){
		return(map.get(key));
	}
	
	/**
	 * The default is used only for an absent key; a stored empty string is returned unchanged.
	 */
	public String getValue(String key,String defalutV){
		String v=map.get(key);
		if(v==null)
			v=defalutV;
		return v;
	}
	
	
	public int getValue(String key,int defaultV){
		String v=map.get(key);
		// Parses only when Helper.isInteger accepts the text; anything else returns the default.
		if(v!=null && Helper.isInteger(v))
			defaultV=Integer.parseInt(v);
		return defaultV;
	}

	public long getLongValue(String key,long defaultV){
		String v=map.get(key);
		if(v!=null && Helper.isInteger(v))
			defaultV=Long.parseLong(v);
		return defaultV;
	}
	
	
	//a NULL value removes the key.
	synchronized public void setValue(String key,String value){		
		// An unchanged value returns without a database write; a new key inserts a row and an
		// existing key updates it. A null value for an absent key does nothing.
		if(value!=null){
			String prev=map.get(key);
			if(value.equals(prev))
				return;
			
			if(prev==null){
				map.put(key, value);
				configDB.insertConfig(
						new String[]{key, value});
			}else{
				map.put(key,value);						
				configDB.updateConfig(key, value);
			}
		}else if(map.containsKey(key)){
			map.remove(key);
			configDB.delConfig(key);
		}
	}	
	
	public void setValue(String key,int v){
		setValue(key, String.valueOf(v));
	}
	

	public void setValue(String key,long v){
		setValue(key, String.valueOf(v));
	}

	
	/**
	 * A missing or non-integer value counts as 0, so the first call stores "1".
	 */
	public void addValue(String key){
		setValue(key,
				getValue(key,0)+1);						
	}
	
	
	///////////////////////////////Key-NUM Value add ONLY////////////////////////////////
	ArrayKVDB arrayKVDB;
	/**
	 * Slots are addressed by int key; their number is fixed by what ArrayKVDB.getKV returns, and
	 * an index outside it throws.
	 */
	String[] arrKV;
	
	// shared preference is single instance.
	public  void setSharePreference(String[] key,Object[] val){
		// Writes only Integer and Long values to the "Bravatro-Vlook" preferences and skips other
		// types; key must be at least as long as val. These values never enter map.
		SharedPreferences settings=MyEnvironment.context
				.getSharedPreferences("Bravatro-Vlook", Context.MODE_PRIVATE);
		if(settings==null)return;
		
		SharedPreferences.Editor editor=settings.edit();
		if(editor==null)return;
		
		for(int i=0;i<val.length;++i){
			if(val[i] instanceof Integer){
				editor.putInt(key[i], (Integer)val[i]);
			}else if(val[i] instanceof Long){
				editor.putLong(key[i], (Long)val[i]);
			}
		}
		
		editor.commit();
	}
	//////////////////////////Key-NUM Value add END//////////////////////////////
	//modify key-value
	public synchronized void setValue(int i,String v){
		String prev=arrKV[i];
		// Reference comparison, so the same object or both null returns at once; an equal but
		// distinct string only refreshes the slot in memory.
		if(prev==v)return;
		
		if(prev==null){
			arrKV[i]=v;
			arrayKVDB.insertKV(i, v);
		}else if(prev.equals(v)){
			//NOP
			arrKV[i]=v;
		}else{
			// Clearing an existing slot stores "" rather than null, so getValue(int) then returns
			// "" for it.
			if(v==null)v="";
			arrKV[i]=v;						
			arrayKVDB.updateKV(i, v);
		}
	}

	public void setValue(int i,int v){
		setValue(i, ""+v);
	}

	/**
	 * vals is indexed by the key itself, not by loop position, so it must be longer than the
	 * largest key.
	 */
	public void updateValue(int[] keys,String[] vals){
		for(int k:keys)
			setValue(k, vals[k]);
	}

	
	
	public String getValue(int ikey){
		return arrKV[ikey];
	}
	
	/**
	 * Parses with try/catch rather than Helper.isInteger, so "" or any non-numeric text returns
	 * the default.
	 */
	public int getValue(int i,int defaultV){
		String v=arrKV[i];	
		if(v!=null){
			try{
				defaultV=Integer.parseInt(v);
			}catch(NumberFormatException e){
			}
		}
		return defaultV;
	}
	
	/////////////////////////////////////////////////////////////////////////////
	
	//check null also.
	public boolean exist(String key){
		// True for any stored value, including an empty string.
		return getValue(key)!=null;
	}
	

	public boolean existAndDel(String key){
		// The database row is deleted only when the map actually held the key.
		if(map.remove(key)!=null){
			configDB.delConfig(key);
			return true;
		}
		return false;
	}
	
	/** 提示只出现一次: 首次询问时为true并记下已提示 */
	public boolean tipsCompare(String key){
		// The marker stays until existAndDel or setValue(key, null) removes it.
		if(exist(key)) return false;
		setValue(key,1);
		return true;
	}
	
	//test if existed, then continue other check. 
	public boolean isTrue(String key,boolean defaultV){
		String v=getValue(key);
		// Only the exact text "1" counts as true; any other stored value gives false.
		if(v!=null)
			defaultV=v.equals("1");
		return defaultV;		
	}
	
	/////////////////////////////////////////////////////////////////////////////
	public void saveAccount(String uName,String pw,String sAccount,String sAcccountOpenId){
		// Null arguments delete those keys through setValue.
		setValue(Prefers.KEY_USER_NAME,uName);
		setValue(Prefers.KEY_USER_PASSWORD,pw);
		setValue(Prefers.KEY_SYNC_ACCOUNT,sAccount);
		// Without a sync account the previous openid entry is left as is.
		if(sAccount!=null){
			setValue(KEY_SYNC_ACCOUNT_OPENID, sAcccountOpenId);
		}
	}
	
	//get name/pw/sync/sync-openId
	public String[] getLoginAccount(){
		// Only indexes 0 to 3 are ever filled, so rt[4] is always null. rt[3] is filled only for
		// the "OAth*User" name when the token is not near expiry.
		String[] rt=new String[5];
		rt[0]=this.getValue(Prefers.KEY_USER_NAME);
		rt[1]=this.getValue(Prefers.KEY_USER_PASSWORD);
		rt[2]=this.getValue(Prefers.KEY_SYNC_ACCOUNT);
		if(rt[1]!=null && rt[0]!=null && rt[2]!=null){
			if("OAth*User".equals(rt[0]) ){
				// expired within the next hour
				if(this.getLongValue(Prefers.KEY_TIME_OATH_EXPIRE,Long.MAX_VALUE)
						<System.currentTimeMillis()+3600000L){
					rt[1]=null;
				}else{
					rt[3]=getValue(KEY_SYNC_ACCOUNT_OPENID);
				}
			}
		}
		
		return rt;
	}
	
	public boolean isGuestLogin(){
		String user=this.getValue(Prefers.KEY_USER_NAME);
		// A missing user name also counts as a guest.
		return user==null || "Visitor*User".equals(user);
	}
	///////////////////////////////////////////////////////////////////
	public boolean indicateNew(int io){
		if(indicator==-1)
			indicator=getValue(KEY_COUNTS_INDI_NEW,INDI_NEW_DEFAULT);
		// True while bit io is clear, meaning its marker has not been dismissed.
		return (indicator&io)==0;
	}
	
	public void removeIndicateNew(int io){
		if(indicator==-1)
			indicator=getValue(KEY_COUNTS_INDI_NEW,INDI_NEW_DEFAULT);
		// Sets the bits and persists the mask, hiding those markers across restarts.
		indicator|=io;
		setValue(KEY_COUNTS_INDI_NEW, indicator);
	}
	
	public void setIndiNew(int io){
		if(indicator==-1)
			indicator=getValue(KEY_COUNTS_INDI_NEW,INDI_NEW_DEFAULT);
		// Clears the bits and persists, so indicateNew reports those markers again.
		indicator&=~(io);
		setValue(KEY_COUNTS_INDI_NEW, indicator);
	}	
	
	public void pauseIndicatorNew(int io){
		if(indicator==-1){
			indicator=getValue(KEY_COUNTS_INDI_NEW,INDI_NEW_DEFAULT);
		}
			
		// Sets the bits in memory only; a fresh instance reloads the stored mask and the markers
		// return.
		indicator|=io;
	}
	
	// clear password, login uid and user group
	public void logout(){
		// The user name and sync account entries are kept.
		setValue(KEY_USER_PASSWORD, null);
		setValue(KEY_LOGIN_UID, null);
		
		setValue(KEY_USER_GROUP_SUFFIX+"1", null);
	}
}
