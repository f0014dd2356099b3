/*
 * Calls the subclass's onConnect whenever connectivity broadcasts show a change into the connected
 * state. registListen seeds netState before registering, so a network that is already connected
 * does not trigger onConnect at once. The registed flag keeps register and unregister calls from
 * repeating.
 */
package com.bravatro.weibo.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.bravatro.weibo.config.MyEnvironment;
import com.bravatro.weibo.config.NetManager;

public abstract class ConnectionChangeReceiver extends BroadcastReceiver {
	private int netState;
	private boolean registed;
	@Override
    public void onReceive(Context context, Intent intent)
    {
        int state = NetManager.checkNetState();
        // Repeated connected broadcasts are skipped because netState already matches state.
        if(state == NetManager.NET_STATUS_CONNECTED && netState != state){
        	onConnect();//不管是从0呢还是上次不联网，都算联网成功
        }
        netState = state;
    }
	
	public void registListen(){
		if(!registed)
		{
			netState = NetManager.checkNetState();
			MyEnvironment.context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			registed = true;
		}
	}
	
	public void unRegistListen(){
		if(registed)
			MyEnvironment.context.unregisterReceiver(this);
		registed = false;
	}

	protected abstract void onConnect();
}
