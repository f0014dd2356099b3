/*
 * Holds global client identity strings. init fills the app name, Chinese name, sub and CP codes, a
 * client identifier and the device IMEI, and onPostInit afterwards gives IMEI a fallback when the
 * device returned none. The fields are public, static and writable, so readers see whatever was
 * set last.
 */
package com.bravatro.weibo;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.bravatro.weibo.common.Helper;
import com.bravatro.weibo.config.MyEnvironment;

import java.io.File;

public class SkinDef {
	  public static  String  APP_NAME = "Vlook";
	  public static  String  APP_NAME_CN = "";
	  public static  String  APP_SUB = "0";
	  public static  String  APP_CP = "0";
	  public static  String  FDATA_DEV = "Android";//设备平台型号

	  /** 平台系统版本号(前3位) */
	  public static  String  ANDROID_VERSION = Helper.getStartSub(3, Build.VERSION.RELEASE.trim());
	  /** 客户端识别号，如 "Android_3.0_5.0.0_Unknown_LUH01" */
	  public static  String  CLIENT_IDENTIFIER;
	  /** 设备IMEI */
	  public static String IMEI;
	  /** 初始化 */
	  public static void init(Context context) {
		  final Resources res = context.getResources();
		  // 自适应客户端应用名称
		  String pkg = MyEnvironment.context.getPackageName();
		  String prefix = "com.bravatro.weibo";
		  if (pkg != null && pkg.startsWith(prefix) ) {
			  // Appends the package suffix to the current value, so a second call appends it
			  // again. Example: package "com.bravatro.weibo.hd" gives "Vlook.hd".
			  SkinDef.APP_NAME += pkg.substring(prefix.length());
		  }
		  SkinDef.APP_NAME_CN = res.getString(R.string.app_name_cn);
		  SkinDef.APP_SUB = String.valueOf(10005);
		  SkinDef.APP_CP = "0";

		  //构造适应产品需求的clienIdentifer字符串
		  SkinDef.CLIENT_IDENTIFIER = String.format("%s_%s_%d.%d.%d_%s_%s",
				  SkinDef.FDATA_DEV,
				  SkinDef.ANDROID_VERSION, 
				  5 , 0 , 0 , 
				  MyEnvironment.MANUFACTURER.replace("_", "-"),
				  Build.MODEL != null ? Build.MODEL.replace("_", "-") : "");
		  //添加IMEI信息
		  TelephonyManager tnManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		  // IMEI stays null when no telephony service exists; onPostInit then supplies it.
		  if ( tnManager != null ) {
			  IMEI = tnManager.getDeviceId();
		  }
	  }

	  /** IMEI缺失时的补充初始化 */
	  public static void onPostInit() {
		  //初始化IMEI  有些手机可能拿不到IMEI号，则使用手机型号和应用目录的修改时间来拼装
		  if (SkinDef.IMEI == null || SkinDef.IMEI.trim().length() ==0) {
			  // The fallback joins the model with the app directory's modification time in
			  // milliseconds, which File.lastModified gives as 0 if the directory is absent.
			  SkinDef.IMEI = Build.MODEL + new File(MyEnvironment.APP_PATH).lastModified();
			  // Keeps only the last 50 characters so the value never exceeds 50.
			  if (SkinDef.IMEI.length() > 50) SkinDef.IMEI = SkinDef.IMEI.substring(SkinDef.IMEI.length() - 50);
		  }  
	  }
}
