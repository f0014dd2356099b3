/*
 * Starts AndroidService from a broadcast only when three days have passed since this receiver last
 * ran, Wi-Fi is connected, the local hour is 9 to 21, "PushVideoON" is 1 and "PushCheckTimeLast"
 * is more than three days old.
 */
package com.bravatro.weibo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bravatro.weibo.config.NetManager;
import com.bravatro.weibo.service.AndroidService;

import java.util.Calendar;

public class ConnectionChangeReceiver extends BroadcastReceiver {

	/**
	 * This is a static field, so it lasts only as long as the process; its initial 0 lets the
	 * first broadcast through.
	 */
	public static long _CheckTimeLast=0;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Three days is 259,200,000 ms, which fits in an int. The stamp is set before the later
		// checks, so a broadcast rejected by them still restarts the three-day wait.
		if(Math.abs(System.currentTimeMillis()-_CheckTimeLast) < 3*24*3600*1000)return;
		_CheckTimeLast = System.currentTimeMillis();
		
		if(NetManager.isWifiConnected()==false)return;
		
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		int currentHour = c.get(Calendar.HOUR_OF_DAY);
		// Hour 21 passes, so 21:59 goes on, while 22:00 and 8:59 return.
		if(9>currentHour || 21<currentHour)return;
		
		SharedPreferences prefs = context.getSharedPreferences("Bravatro-Vlook", Context.MODE_PRIVATE) ;
		if(null == prefs)return;
		int pushVOn = prefs.getInt("PushVideoON", 1);
		if(1 != pushVOn)return;
		long lastCheck = prefs.getLong("PushCheckTimeLast", 0);
		if(Math.abs(System.currentTimeMillis()-lastCheck) <= 3*24*3600*1000)return;
		
		Intent intentPush = new Intent(context, AndroidService.class);
		context.startService(intentPush);
	}

}
