/*
 * Tracks how the device reaches the network: carrier (wifi or mobile), whether traffic must go
 * through a proxy, and that proxy's host and port, all in static fields that checkNetState
 * rewrites on each call and that isWapNet and testConnectNet read afterwards. A separate field set
 * by getTelNetWrokType backs getTelNetType and getTelNetTypeDes, so those return the wifi default
 * until it runs. setContext must come first, because every query goes through the stored context.
 */
package com.bravatro.weibo.config;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.common.Logger;

import java.net.InetSocketAddress;
import java.net.Socket;

public class NetManager {

    // must check before access network
    public static int mNetCarrier = Define.NET_CARRIER_MOBILE;
    /**
     * Changed only by checkNetState and detectMobileNetType; callers should run a check before
     * reading it.
     */
    public static int mNetType = Define.NET_INTERNET;   // internet | proxy
    public static int mProxyPort = 80;                  // port of proxy
    /**
     * Default for mobile WAP APNs; overwritten whenever a proxy is detected.
     */
    public static String mProxyHost = "10.0.0.172"; // http://10.0.0.172:80/
    static Context mContext;

    /**
     * These values index the names array in getTelNetTypeDes (0 wifi, 1 3g, 2 4g, 3 2g), so their
     * order must match it.
     */
    public final static int TEL_NET_TYPE_WIFI = 0;
    public final static int TEL_NET_TYPE_3G = 1;
    public final static int TEL_NET_TYPE_4G = 2;
    public final static int TEL_NET_TYPE_2G = 3;

    public final static String NET_TYPE_DES_WIFI = "wifi";
    public final static String NET_TYPE_DES_2G  = "2g";
    public final static String NET_TYPE_DES_3G = "3g";
    public final static String NET_TYPE_DES_4G = "4g";

    public static final int NET_STATUS_CONNECTED = 0;
    public static final int NET_STATUS_CONNING = 1;
    public static final int NET_STATUS_DISCONN = 2;

    /**
     * Starts at 0, which reads as wifi until getTelNetWrokType sets it.
     */
    private static int mTelNetType;

    public static void setContext(Context ctx) {
    	mContext = ctx;
    }
    
    /**
     * Returns "139", "186", "189" or "000". It first matches substrings of the operator name, then
     * the numeric operator code.
     */
    public static String getOperator(){//判断SIM卡运营商
		String operator="000";
		TelephonyManager mTelephonyMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String operName = mTelephonyMgr.getNetworkOperatorName();//运营商名称
		if(operName!=null){
			if(operName.indexOf("移动")!=-1){
				operator="139";//移动SIM卡     mnc:00,02
			}else if(operName.indexOf("联通")!=-1){
				operator="186";//联通SIM卡	 mnc:01
			}else if(operName.indexOf("电信")!=-1){
				operator="189";//电信SIM卡	 mnc:03
			}
		}
		
		// operator always has three characters here, so the code check always runs; a matching
		// code overrides the name result, while no match keeps it. E.g. code "46001" gives "186"
		// whatever the name said.
		if(operator.length()<10){
			String operCode = mTelephonyMgr.getNetworkOperator();//通过运营商代码判断
			if(operCode!=null){
				if(operCode.indexOf("46000")!=-1||operCode.indexOf("46002")!=-1){
					operator="139";
				}else{
					if(operCode.indexOf("46001")!=-1){
						operator="186";
					}else if(operCode.indexOf("46003")!=-1){
						operator="189";
					}
				}
			}
		}
		return operator;
	}

    /**
     * Enabled wifi wins even if it is not connected. Otherwise mTelNetType comes from the numeric
     * network type, while the returned string is chosen separately: "2g" only for CDMA, EDGE and
     * GPRS, else "3g", including LTE.
     */
    public static String getTelNetWrokType() {    // wifi, 2G, 3G
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null && wifiManager.isWifiEnabled()) {
            mTelNetType = TEL_NET_TYPE_WIFI;
            return NET_TYPE_DES_WIFI;
        }

        String des=NET_TYPE_DES_3G; // default is 3G
        TelephonyManager mTelephonyMgr = (TelephonyManager) mContext
            .getSystemService(Context.TELEPHONY_SERVICE);
        int type = mTelephonyMgr.getNetworkType();
        // Compares the platform's numeric constants: e.g. HSDPA (8) is above 5 and gives 3G with
        // "3g"; EDGE (2) gives 2G with "2g".
        if(type>=TelephonyManager.NETWORK_TYPE_LTE) {
            mTelNetType = TEL_NET_TYPE_4G;
        }
        else if(type>5) {
            mTelNetType = TEL_NET_TYPE_3G;
        } else {
            mTelNetType = TEL_NET_TYPE_2G;
        }
        switch (type) {
          case TelephonyManager.NETWORK_TYPE_CDMA: // CDMA，电信1x或联通1x的网络。  
          case TelephonyManager.NETWORK_TYPE_EDGE: // EDGE，2.75G，速度0-474Kbps，移动，联通。
          case TelephonyManager.NETWORK_TYPE_GPRS: // GPRS，2G，速度114Kbps，移动，联通。
        	    des = NET_TYPE_DES_2G;
        	    break;
          default:		// 3G LTE
        	    break;
        }
        return des;
    }

    /**
     * @return WIFI or TG
     */
    public static int getTelNetType() {    // wifi, 2G, 3G
        return mTelNetType;
    }

    public static String getTelNetTypeDes() {
    	String[] names = new String[] {
    			NET_TYPE_DES_WIFI, NET_TYPE_DES_3G, NET_TYPE_DES_4G, NET_TYPE_DES_2G,
    	};
    	// Depends on getTelNetWrokType having run; before that it yields "wifi".
    	return names[mTelNetType];
    }

    /**
     * check network , result is type :Telephone network or other network
     *
     * @return true if network is connected
     */
    public static boolean checkNetWork() {
    	// Also refreshes the carrier and proxy fields as a side effect of checkNetState.
    	return (checkNetState()==NET_STATUS_CONNECTED);
    }

    /** 等待网络连上, 最多seconds秒 */
    public static boolean waitConnect(int seconds) {
    	// Polls every 500 ms for seconds*2 rounds and then checks once more, e.g. 3 gives six
    	// polls plus a final check, about 3 s. Zero or a negative value does only the final check.
    	// An interrupt returns false at once.
    	for (int i = 0; i < seconds * 2; i++) {
    		if (checkNetWork()) return true;
    		try {
    			Thread.sleep(500);
    		} catch (InterruptedException e) {
    			return false;
    		}
    	}
    	return checkNetWork();
    }

    /** @ return NET_STATUS_DISCONN | NET_STATUS_CONNING | NET_STATUS_CONNECTED */
    public static int checkNetState() {
        // Starts as disconnected; a null active network stays disconnected. Connected needs both
        // isConnected and isAvailable, and only then are the route fields updated. A connected
        // network of another type than mobile or wifi keeps the fields from the previous call.
        int status = NET_STATUS_DISCONN;
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        if (netinfo != null) {
            if (netinfo.isConnected() && netinfo.isAvailable()) {
                status = NET_STATUS_CONNECTED;
            	
                if(netinfo.getType() == ConnectivityManager.TYPE_MOBILE){ // 手机移动网络
                	mNetCarrier = Define.NET_CARRIER_MOBILE;
                	String apn = netinfo.getExtraInfo();
                	if(apn != null){
                		apn = apn.toLowerCase();
                		if (apn.indexOf("wap") != -1) {
                            mNetType = Define.NET_PROXY;
                            mProxyPort = 80;
                            if (getOperator().startsWith("189") || apn.indexOf("ctwap")!=-1) {
                            	mProxyHost = "10.0.0.200";	// 电信
                            } else {
                                mProxyHost = "10.0.0.172";
                            }
                        }else{
                        	mNetType = Define.NET_INTERNET;
                    	}
                	}else{
                    	// With no APN name, the proxy setting of the preferred APN decides.
                    	detectMobileNetType();    // check is net or wap
                	}
                	if(Logger.isDebug()){
                		Logger.d("checknetState :netCarrier="+mNetCarrier+",netType="+mNetType+",host="+mProxyHost+",oper="+getOperator()+apn);
                	}
                }else if(netinfo.getType() == ConnectivityManager.TYPE_WIFI){	// wifi
                	mNetCarrier = Define.NET_CARRIER_WIFI;
                	// A system proxy host, after Helper.formatHost, becomes the proxy only if it
                	// does not contain "10.0.0."; such hosts and an empty host both mean direct
                	// access.
                	String host = Proxy.getHost(mContext);
                	if (Helper.isNullEmpty(host))
                        mNetType = Define.NET_INTERNET;
	                else {
	                	host = Helper.formatHost(host);
	                	if (host.indexOf("10.0.0.")==-1) {
	                        mNetType = Define.NET_PROXY;
	                        mProxyHost = host;
	                        mProxyPort = Proxy.getPort(mContext);
	                    } else
	                        mNetType = Define.NET_INTERNET;
	                }
                }
            } else {
                NetworkInfo.State state = netinfo.getState();
                if (state == NetworkInfo.State.CONNECTING
                    || state == NetworkInfo.State.DISCONNECTING) {
                    status = NET_STATUS_CONNING;
                }
            }
        }
        return status;
    }
    
    /** 是否wifi连接上了 */
    public static boolean isWifiConnected() {
    	ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo netinfo = (cm!=null) ? cm.getActiveNetworkInfo() : null;
    	// True only when the active network exists, is wifi and is connected.
    	return !(netinfo==null||netinfo.getType()!=ConnectivityManager.TYPE_WIFI||!netinfo.isConnected());
    }
    
    /** 用于手机状态变化时，连接上新的网络立即测试 */
    public static boolean testConnectNet() {
    	// Uses the route from the last checkNetState: the proxy when in proxy mode, else a direct
    	// connection to a public host on port 80, each with a 5-second timeout. Any exception
    	// gives false.
    	boolean ret = false;
		try {
			Socket socket = new Socket();
			if (mNetType==Define.NET_PROXY && mProxyHost!=null) {
				socket.connect(new InetSocketAddress(mProxyHost, mProxyPort), 5000);
			} else {
				socket.connect(new InetSocketAddress("taobao.com", 80), 5000);
			}
			ret = socket.isConnected();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
    	return ret;
    }
    public static boolean isWapNet() {
        // True only for a mobile carrier with proxy routing.
        return (mNetCarrier==Define.NET_CARRIER_MOBILE && mNetType==Define.NET_PROXY);
    }
    
    /**
     * Reads the first column of the first row of the preferred APN as the proxy. Empty means
     * direct; anything else becomes the proxy host with port fixed at 80. With no cursor or no
     * row, mNetType is left unchanged.
     */
    private static void detectMobileNetType() {
        Uri uri = Uri.parse("content://telephony/carriers/preferapn");
        String[] projection = { "proxy,port" };// 查询所需的字段
        Cursor cr = mContext.getContentResolver().query(uri,
                projection,
                "current is not null", null, null);
        if (cr!=null && cr.moveToNext()) {
        	String proxy = cr.getString(0);
            if (Helper.isNullEmpty(proxy)) {
            	mNetType = Define.NET_INTERNET;
            } else {
            	mNetType = Define.NET_PROXY;
            	mProxyHost = Helper.formatHost(proxy);
            	mProxyPort = 80;
            }
        }
        if (cr!=null)
        	cr.close();
    }
}
