// Stand-in for the Sina Weibo SDK: only the members this program calls; answers as when the client app is not installed / the user cancels.
package com.sina.weibo.sdk.utils;

import java.util.UUID;

public class Utility {
	public static String generateGUID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
