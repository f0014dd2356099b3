/*
 * Builds the authorize reply {errno 0, msg "ok", data {token, uid}} from the current Session and
 * passes it to the JS callback. HostJsScope.invoke calls it only after the page host passes its
 * check.
 */
package com.quatanix.webview;

import com.quatanix.webview.bridge.JsCallback;
import com.widget.Session;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeInterface {

	public static void authorize(JsCallback funCallback){
		JSONObject jo = new JSONObject();
		try {
			jo.put("errno", 0);
			jo.put("msg", "ok");
			JSONObject data = new JSONObject();
			data.put("token", Session.getToken());
			data.put("uid", Session.getUid());
			jo.put("data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		funCallback.apply(jo);
	}
}
