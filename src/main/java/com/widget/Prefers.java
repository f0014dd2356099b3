/*
 * Caches two persisted stores in memory: a string key/value map loaded from DBPrefer, and a string
 * array indexed by the IND_ constants, loaded from DBArrayKV. Reads come from memory only, while
 * setters change memory and then write the change to the matching store, inserting, updating or
 * deleting as needed. The single instance comes from getPrefers, and free drops it, so the next
 * call reloads both stores. Creating it checks KEY_LAST_BAR_OP and, when it is set, has LibApp
 * append the old suffix to the client identifier.
 */
package com.widget;

import android.content.Context;
import android.content.SharedPreferences;

import com.widget.util.Helper;

import java.util.HashMap;

/**
 * 本地配置文件.
 * <br/> 通过{@link #getPrefers() getPrefers()}获取类实例;
 * <br/> 通过{@link #getValue(String) getValue()}获取Key值;
 * <br/> 通过{@link #setValue(String, String) setValue()}添加/更新Key/Value,应用退出需要初始化设置;
 */
public class Prefers { 
	public static final String KEY_TIME_RUBBISH_CHECK = "60";		           //垃圾检测时间 
	
	public static final String KEY_LAST_BAR_OP  	  = "BAR_OP";              //上次访问模式/ 频道 / 菜单
	public static final String KEY_LBS_CITY_LAST  	  = "CityLast";            //LBS 上次定位的城市
	
	public static final String KEY_LOGIN_NICK           = "Nick";
	public static final String KEY_LOGIN_TOKEN          = "UToken";
	public static final String KEY_LOGIN_UID            = "Uid";
	public static final String KEY_SYNC_ACCOUNT         = "SyncAcc";
	public static final String KEY_SYNC_ACCOUNT_OPENID  = "SyncAccOpenId";

	public static final String KEY_USER_NAME  			= "Name";
	public static final String KEY_USER_PASSWORD  		= "Pass";
	
	// IND on array order
	public static final int IND_LOGIN_PROFILE  			= 0;	//retrieving  profile
	public static final int IND_LOGIN_SIGN  			= 1;	//Login Sig for auto login
	public static final int IND_NOTICE_NET_PLAY = 2;			//notice player connection 
	public static final int IND_CACHE_FILE_SIZE = 3;			//font cache file size KB1024
	public static final int IND_AUTO_PLAY_INWIFI= 4;  			//auto play in wifi when no mobile network active
	public static final int IND_AUTO_CACHE_INPLAY=5;          	//auto cache play source when playing

	public static final int IND_LAST_MAIN_INDEX = 6;			//last main page index of host activity
	public static final int IND_PLAT_ID         = 7;
	public static final int IND_PLAT_ACCESS_TOKEN  = 8;
	public static final int IND_PLAT_REFRESH_TOKEN = 9;
	public static final int IND_PLAT_OPEN_ID    = 10;
	public static final int IND_WEBVIEW_CLEAN_COOKIE = 11;//clean cookie,set coolie = 1, 0 clean call
	public static final int IND_UPGRADE_DOWNLOAD_ID = 12;	//upgrade id on download manager
	public static final int IND_UPGRADE_DOWNLOAD_VER_CODE = 13;	//started download upgrade version code
	public static final int IND_USER_MOBILE_STATUS = 14;	//保存手机绑定的状态（status,固定与手机号）参见 Constant.UserMobileStatus
	public static final int IND_PLAT_UNION_ID   = 15;
	/**
	 * The IND_ values above are positions in arrKV, and this marks their limit.
	 */
	public static final int ____IND_MAX________ = 20;	// max ind limit to 20;

	
	static Prefers prefers;

	HashMap<String, String> map;
	DBPrefer configDB;
	
	
	int indicator = -1;
	DBArrayKV arrayKVDB;
	String[] arrKV;
	
	/**
	 * The constructor calls LibApp.get(), so call this only after the Application's onCreate.
	 */
	public static Prefers getPrefers() {
		if (prefers == null)
			prefers = new Prefers();
		return prefers;
	}
	public void free() {
		prefers = null;
	}
	private Prefers() {
		configDB = new DBPrefer(); 
		map = configDB.getConfig();
		if (map == null)
			map = new HashMap<String, String>();
		
		arrayKVDB = new DBArrayKV();
		arrKV = arrayKVDB.getKV();
		
		// Runs after map is loaded, since getValue reads it.
		if (getValue(KEY_LAST_BAR_OP) != null) {
			LibApp.get().setClientIdentifierOldSuffix();
		}
	}
	
	/** 通过keys 的数组获取 数组 */
	public String[] getValues(String[] keys){
		String values[] = new String[keys.length];
		int i=0;
		int len = keys.length;
		while (i<len) {
			values[i] = map.get(keys[i]);
			i++;
		}
		return values;
	} 
	/**
	 * 根据Key获取配置项.
	 * @param key
	 * @return return null while not exist.
	 */
	public String getValue(String key) {
		return map.get(key);
	}
	public String getValue(String key, String default1) {
		String np = map.get(key);
		return np != null ? np : default1;
	}
	public int getValue(String key, int default1) {
		String np = map.get(key);
		// A missing key, or text that Helper.isInteger rejects, gives the default; e.g. "12" gives
		// 12, while "abc" gives default1.
		return (np != null && Helper.isInteger(np)) ? Integer.parseInt(np) : default1;
	}
	public long getLongValue(String key, long default1) {
		String np = map.get(key);
		return (np != null && Helper.isInteger(np)) ? Long.parseLong(np) : default1;
	}
	/**更新本地配置信息(key/value)，存在则更新,不存在则添加,同时往本地更新. 若value==null 进行删除操作.
	 * @param key
	 * @param value
	 */
	public synchronized void setValue(String key, String value) {
		// An equal value writes nothing, a new key is inserted and a changed one updated, so each
		// store call mirrors the map change. A null value deletes the key from both.
		if (value != null) {
			String orv = map.get(key);
			if (!value.equals(orv)) {
				if (orv == null) {
					map.put(key, value);
					configDB.insertConfig(new String[] { key, value });
				} else {
					map.put(key, value);
					configDB.updateConfig(key, value);
				}
			}
		} else {
			if (map.containsKey(key)) {
				map.remove(key);
				configDB.delConfig(key);
			}
		}
	}
	public void setValue(String key, int value) {
		setValue(key, String.valueOf(value));
	}
	public void setValue(String key, long value) {
		setValue(key, String.valueOf(value));
	}
	
	public void addValue(String key) {
		// Counter: a missing or non-numeric value counts as 0, so the first call stores "1".
		int np = getValue(key, 0); 
		setValue(key, np + 1);
	}
	/**
	 * Keys and values pair by position; only Integer and Long values are written, others are
	 * skipped, and keys must be at least as long as values.
	 */
	public void setSharePreference(String[] keys, Object[] values){
		int len = values.length; 
		SharedPreferences prefer = LibApp.APP_CONTEXT.getSharedPreferences(
				"Bravatro-Vlook", Context.MODE_PRIVATE);
		if (prefer != null) {
			SharedPreferences.Editor edit = prefer.edit();
			if (edit != null) {  
				for (int i = 0; i < len; i++)
				{
					if (values[i] instanceof Integer)
						edit.putInt(keys[i], (Integer) values[i]);
					else if (values[i] instanceof Long)
						edit.putLong(keys[i], (Long) values[i]);
				}
				edit.commit();
			}
		}
	}
	public synchronized void setValue(int ind, String value){
		String ov = arrKV[ind];
		// Identical references, including both null, return at once. Equal text only swaps the
		// in-memory reference, and any real change, including setting null, goes through updateKV.
		if(ov == value) return;//equals
		if (ov == null) {
			arrKV[ind] = value;
			arrayKVDB.updateKV(ind, value);
		} else{
			if (ov.equals(value)) {
				arrKV[ind] = value;
			} else {
				arrKV[ind] = value;
				arrayKVDB.updateKV(ind, value);
			}
		}
	}
	public void setValue(int ind, int val){
		setValue(ind, ""+val);
	}
	public void updateValue(int[] ins, String[] values){
		// Each entry of ins is a position in both arrKV and values; e.g. ins {2,5} writes
		// values[2] and values[5], so values must reach the largest index.
		for (int i : ins){
			setValue(i, values[i]);
		}
	}
	public String getValue(int ind){ 
		return arrKV[ind];
	}
	/** get integer value at ind, if not exists or exception return def.<br/> */
	public int getValue(int ind, int def){
		// A missing value or text that is not an int gives def.
		String np = arrKV[ind];
		if (np != null) {
			try {
				return Integer.parseInt(np);
			} catch (NumberFormatException e){ }
		}
		return def;
	}

	public boolean exist(String key){
		return getValue(key) != null;
	}
	/** 移除key,若key不存在, return false; */
	public boolean existAndDel(String key){
		// Unlike setValue with null, this reports whether the key was present.
		if (map.remove(key) != null) {
			configDB.delConfig(key);
			return true;
		} 
		return false;
	}	
	/** 获取key值配置状态，key值为null时返回默认值，否则值为"1"时返回true */
	public boolean isTrue(String key, boolean def){
		String np = getValue(key);
		if(np == null ) return def;
		// Only the exact text "1" is true; "true" or "0" gives false.
		return np.equals("1");
	}
    public void saveAccount(String name, String pass, String unionId, String openId){
		setValue(KEY_USER_NAME, name);
		setValue(KEY_USER_PASSWORD, pass);
		// A null unionId deletes the stored one, but the open id is written only when unionId is
		// non-null, so with null it is left as it was.
		setValue(KEY_SYNC_ACCOUNT, unionId);
		if(unionId !=null){
			setValue(KEY_SYNC_ACCOUNT_OPENID, openId);
		}
    }
    public String[] getLoginAccount(){
		// Name first, then password; either may be null.
		String data[]= new String[2];
		data[0] = getValue(KEY_USER_NAME);
		data[1] = getValue(KEY_USER_PASSWORD);
		return data;
	}
}
