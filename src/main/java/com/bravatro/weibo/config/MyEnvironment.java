/*
 * Keeps process-wide static state that other code reads: OS brand and API level, portrait-ordered
 * screen size, status bar height, density, storage paths and the shared Context. The caller must
 * assign context before initEnvirment, which runs the setup in a fixed order: OS info, screen
 * metrics, skin init, storage paths, logger check, NetManager context, then skin post-init. The
 * remaining helpers query the running task list, the storage state or resources through that same
 * context, and refreshTime caches today's date.
 */
package com.bravatro.weibo.config;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;

import com.bravatro.weibo.R;
import com.bravatro.weibo.SkinDef;
import com.bravatro.weibo.common.AppHelper;
import com.bravatro.weibo.common.Logger;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MyEnvironment  {
    /**
     * Defaults stay in place until initOS runs; API_LEVEL stays 3 if the reflective SDK_INT read
     * fails.
     */
    public static int API_LEVEL = 3;
    public static String MANUFACTURER = "generic";
    /** 运行在OMS(OPhone)系统上; 本构建不针对OMS */
    public static final boolean BE_OMS = false;

    /**
     * Every method here dereferences this, so it must be set before any of them is called.
     */
    public static Context context;
    public static String APP_PATH = "";
    public static String APP_TMP_PATH = "";
    public static String PATH_PROFILE = "";
    public static String PATH_VIDEO = "";
    public static String PATH_LV_IMG = "";
    public static String PATH_CAMERA = "";
    public static String PATH_XML = "";
    public static String PATH_OTHER = "";

    /**
     * Defaults until initEnvirment replaces them; afterwards ScreenW is never larger than ScreenH.
     */
    public static int ScreenW = 320;
    public static int ScreenH = 480;
    public static int StatusBarHeight = 38;
    public static int MenuBarHeight = 0;
    public static float Density=1.0f;
    public static int PxDip10;
    public static int DimMargin;
    public static Locale themeLocale;
    
    public static NetManager netManager;
    public static com.bravatro.weibo.player.CallListener callListener;

    public static void initEnvirment() {
        initOS();   // touch os brand and verion first

        // ensure set context first
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        ScreenH = display.getHeight();
        ScreenW = display.getWidth();
        // Swaps so height is the longer side whatever the orientation, e.g. a 800x480 landscape
        // display gives ScreenH 800, ScreenW 480.
        if (ScreenH < ScreenW) {
            int tmp = ScreenH;
            ScreenH = ScreenW;
            ScreenW = tmp;
        }
        // Below 800 the height is fixed at 25; exactly 800 keeps the previous value (38 by
        // default); above 800 the system dimen is used only if it exceeds the current value and is
        // under 250.
        if (ScreenH<800) {
            StatusBarHeight = 25;
        } else if (ScreenH>800) {
            int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int result = getResources().getDimensionPixelSize(resourceId);
                if ((result > StatusBarHeight)&&(result<250))
                    StatusBarHeight = result;
            }
        }

        Density = context.getResources().getDisplayMetrics().density;
        // Ten dip converted to pixels by AppHelper.dip2px.
        PxDip10 = AppHelper.dip2px(10);
        DimMargin = context.getResources().getDimensionPixelSize(R.dimen.margin);

        SkinDef.init(context);

        checkStorePath();
        Logger.getThis().checkInit();   // once path done, net manager can initialized
        // NetManager methods dereference their own context, so they cannot be used before this
        // call.
        NetManager.setContext(context);
        SkinDef.onPostInit();
    }

    /**
     * Picks the root from external storage plus the app name when mounted, otherwise the parent of
     * the private files dir, then derives each subfolder as root + "/name/" with a trailing slash
     * and creates them all.
     */
    public static void checkStorePath() {
        StringBuilder sBuilder = new StringBuilder();

        // use external storage when mounted, else the app's private dir
        if (Environment.getExternalStorageState().equalsIgnoreCase(
                Environment.MEDIA_MOUNTED)) {
            APP_PATH = sBuilder.append(Environment.getExternalStorageDirectory())
                    .append("/").append(SkinDef.APP_NAME).toString();
        }
        else {
			// The parent of the files dir, i.e. the app's private data directory rather than files
			// itself.
			APP_PATH = context.getFilesDir().getParent();
        }
        PATH_PROFILE = APP_PATH + "/profile/";
        PATH_VIDEO = APP_PATH + "/vprofile/";
        PATH_LV_IMG = APP_PATH + "/lvimg/";
        PATH_XML = APP_PATH + "/xml/";
        PATH_OTHER = APP_PATH + "/other/";
        APP_TMP_PATH = APP_PATH + "/tmp/";

        String[] paths = new String[] {
            APP_PATH, PATH_PROFILE, PATH_VIDEO, PATH_LV_IMG, PATH_XML, PATH_OTHER,
            APP_TMP_PATH,
        };
        int pcount = paths.length;
        for (int i=0; i<pcount; i++) {
            File file = new File(paths[i]);
            // The mkdirs result is ignored, so an already existing folder and a failed creation
            // look the same here.
            file.mkdirs();
        }

        // The camera folder does not follow APP_PATH: it always goes under the public DCIM
        // directory, even when storage is not mounted.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), SkinDef.APP_NAME);
        file.mkdirs();
        PATH_CAMERA = file.getPath()+"/";
    }

    /**
     * Asks for at most one task, the most recent; an empty list gives false.
     */
    public static boolean isFrontApp() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> ls = am.getRunningTasks(1);
        return ls.size() > 0 && context.getPackageName().equals(ls.get(0).topActivity.getPackageName());
    }

    public static ComponentName getFrontActivity()
    {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        // Null when no task is reported.
        if (list.size()>0) {
            return list.get(0).topActivity;
        }
        return null;
    }
    
    public static int getActivityCount() {
    	int count = 0;
    	ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> ls = am.getRunningTasks(1);
        if (ls.size() > 0) {
            ActivityManager.RunningTaskInfo info = ls.get(0);
            // Counts the top task's activities only if its top activity belongs to this package;
            // otherwise 0.
            if (info.numActivities>0 && context.getPackageName().equals(info.topActivity.getPackageName()))
            	count = info.numActivities;
        }
        return count;
    }
    
    /**
     * Logs only when storage is not mounted, prefixed by the caller-supplied place label.
     */
    public static void checkSdCardStatus(String place) {
        String sdStatus = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(sdStatus)) {
        	Logger.w(place + " sdcard status = " + sdStatus);
        }
	}

    public static Context getThemeContext() {
        // Returns the plain shared context; no separate themed context is built.
        return context;
    }

    public static Drawable getDrawable(int resId) {
        return context.getResources().getDrawable(resId);
    }

    public static int getColor(int resId) {
        return context.getResources().getColor(resId);
    }
    
    public static Resources getResources() {
        return context.getResources();
    }

    /**
     * Caches today's date with a 1-based month (Calendar.MONTH is 0-based, so March gives 3) and
     * resets TIME_COUNT to 0; before the first call TIME_COUNT is 1000.
     */
    public static void refreshTime(){
    	Calendar calendarNow=Calendar.getInstance();
    	calendarNow.setTimeInMillis(System.currentTimeMillis());
    	TIME_YEAR=calendarNow.get(Calendar.YEAR);
    	TIME_MONTH=calendarNow.get(Calendar.MONTH)+1;
    	TIME_DAY=calendarNow.get(Calendar.DAY_OF_MONTH);
    	TIME_COUNT = 0;
    }
    public static int TIME_YEAR;
    public static int TIME_MONTH;
    public static int TIME_DAY;
    public static int TIME_COUNT=1000;

    /**
     * A null brand leaves MANUFACTURER as "generic"; SDK_INT is read reflectively, and any failure
     * only prints a trace.
     */
    private static void initOS() {
        if (Build.BRAND!=null) {
            MANUFACTURER = Build.BRAND;
            // SAMUNG | alps | generic | INFOCUS
        }
        try
        {
            API_LEVEL = Build.VERSION.class.getField("SDK_INT").getInt(null);//获取到当前的sdk版本
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
