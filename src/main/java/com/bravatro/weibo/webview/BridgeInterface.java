/*
 * Answers a JavaScript authorize request with the cached token, uid and English theme name,
 * wrapped with errno 0 and msg ok.
 */
package com.bravatro.weibo.webview;

import com.bravatro.weibo.ThemeSkinAct;
import com.bravatro.weibo.clientService.CacheService;
import com.quatanix.webview.bridge.JsCallback;

import org.json.JSONException;
import org.json.JSONObject;

public class BridgeInterface {
	// callback({errno: 0,msg: "ok",data: { token: "xxxxxx",uid:"xxxxx",theme:'theme name' } });

	public static void authorize(JsCallback funCallback){
		JSONObject ret = new JSONObject();
		try {
			ret.put("errno",0);
			ret.put("msg","ok");
			JSONObject data = new JSONObject();
			data.put("token", CacheService.getToken());
			data.put("uid", CacheService.getUid());
			data.put("theme", ThemeSkinAct.getThemeNameEn());
			ret.put("data",data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Called even if building the JSON failed, so the script may get a partial object.
		funCallback.apply(ret);
	}
}
