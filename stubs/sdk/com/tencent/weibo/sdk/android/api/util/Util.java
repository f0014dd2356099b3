// Stand-in for the Tencent Weibo SDK: only the members this program calls; answers as when the Tencent Weibo client is not installed.
package com.tencent.weibo.sdk.android.api.util;

import android.content.Context;
import java.io.InputStream;
import java.util.Properties;

public class Util {
	public static void saveSharePersistent(Context context, String key, String value) {
		context.getSharedPreferences("tencent_weibo", Context.MODE_PRIVATE).edit().putString(key, value).apply();
	}

	// The SDK settings (APP_KEY ...) come from config.properties on the class path.
	public static Properties getConfig() {
		Properties p = new Properties();
		try (InputStream in = Util.class.getResourceAsStream("/config.properties")) {
			if (in != null) p.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return p;
	}
}
