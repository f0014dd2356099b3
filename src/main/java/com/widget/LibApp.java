/*
 * Android Application subclass that, on startup, picks cache and data directories and builds a
 * user-agent string, a client identifier and a device id string, keeping them in static fields for
 * the rest of the app. Those statics hold null or their initial text until onCreate has run. It
 * also holds one pending Runnable and one BackHandler, reached through the instance returned by
 * get(), which is null before onCreate.
 */
package com.widget;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import com.widget.support.BackHandler;
import com.widget.util.Helper;

import java.io.File;

public class LibApp extends Application {
    public static String                    CACHE_DIR;
    public static String                    CACHE_DIR_TMP;

    public static int						VER_CODE;
    /**
     * VLOOK_UA starts as a template with two %s slots and is replaced by its formatted result in
     * onCreate.
     */
    public static String					VLOOK_UA = "AYMovie/%s (android; api %s;))",IMEI = "UnknowImei";
    public static String					CLIENT_IDENTIFIER,DATA_DIR;

    public static Context APP_CONTEXT;
    private static LibApp _app;

    private Runnable inactiveListener;
    private BackHandler backHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
        APP_CONTEXT = context;
        _app = this;
        File dir;

        // External app storage is used only when it is mounted and available; otherwise both paths
        // point at the internal cache.
        if (Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED) && context.getExternalFilesDir(null)!=null) {
            CACHE_DIR = context.getExternalFilesDir(null).getPath();
            CACHE_DIR_TMP = context.getExternalCacheDir().getPath();
        }else{
            CACHE_DIR = context.getCacheDir().getPath();
            CACHE_DIR_TMP = CACHE_DIR;
        }
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getString(R.string.app_data_name));
        if (!dir.exists())dir.mkdirs();
        DATA_DIR = dir.getAbsolutePath();

        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String relSub = Helper.getStartSub(3, Build.VERSION.RELEASE.trim());

            VER_CODE = pi.versionCode;
            VLOOK_UA = String.format(VLOOK_UA, pi.versionName, relSub);
            // Underscores in brand and model become hyphens, and so do spaces in the model, so the
            // four underscore-separated fields stay apart; e.g. brand A_B and model X 1 end the
            // string with _A-B_X-1.
            CLIENT_IDENTIFIER =	String.format(
                    "Android_%s_%s_%s_%s",
                    relSub, pi.versionName,
                    Build.BRAND.replace("_", "-"),
                    Build.MODEL != null ? Build.MODEL.replace("_", "-").replaceAll(" ", "-") : ""
            );
            // Runs after DATA_DIR is set because it needs it; an exception above skips it, and
            // IMEI keeps its default text.
            initIMEI();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The marker file is created only once, so its modification time in seconds stays fixed across
     * launches while the file exists; if creating it under DATA_DIR throws, the internal files
     * directory is used instead.
     */
    private void initIMEI(){
        try {
        File imeiFile =  new File(DATA_DIR, "uu.j");
        try {
            if(!imeiFile.exists())imeiFile.createNewFile();
        } catch (Exception e) {
            imeiFile = new File(getFilesDir(), "uu.j");
            if(!imeiFile.exists())imeiFile.createNewFile();
        }
            
            IMEI =  Math.abs(android.os.Build.MODEL.hashCode()) + Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID) + imeiFile.lastModified()/1000;
        // Keeps the last 50 characters; for example, a 60-character id drops its first 10.
        if(IMEI.length()>50)IMEI = IMEI.substring(IMEI.length()-50);
        }catch (Exception e) {
				e.printStackTrace();
		}
    }

    public void setClientIdentifierOldSuffix() {
        if (CLIENT_IDENTIFIER != null)
            CLIENT_IDENTIFIER += "-vlkold";
    }

    public void setInactiveListener(Runnable r){
        inactiveListener = r;
    }
    /**
     * Runs the pending listener at most once, then clears it.
     */
    public void checkInactiveListen(){
        if (inactiveListener!=null) {
            inactiveListener.run();
            inactiveListener = null;
        }
    }
    public void setBackHandle(BackHandler bh){
        backHandler = bh;
    }
    public BackHandler getBackHandler(){
        return backHandler ;
    }

    public static LibApp get(){
        return _app;
    }
}
