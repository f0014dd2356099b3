/*
 * Application subclass that stores itself and its base context in static fields during onCreate,
 * so other code can reach them without being handed a Context.
 */
package com.quatanix;

import android.content.Context;

import com.widget.LibApp;

public class App extends LibApp {
	public static Context BASE_CONTEXT;
	public static App APPLICATION;
	public static App get(){
		return APPLICATION;
	}
	public boolean isClient() {
		return false;
	}
	@Override
    public void onCreate() {
        super.onCreate();
        BASE_CONTEXT = this.getBaseContext();
        APPLICATION = this;
    }
}
