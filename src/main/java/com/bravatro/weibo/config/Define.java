/*
 * Holds fixed app-wide constants: version numbers and the version string, the database name, a
 * paired table of file extensions and MIME types, the APK MIME type, and integer codes for APN
 * choice, network route and network carrier, the last two of which NetManager stores in its state
 * fields.
 */
package com.bravatro.weibo.config;

public class Define {

    public static final int APP_MAIN_VERSION = 5;
    public static final int APP_MINOR_VERSION = 0;
    public static final int APP_BUILD_VERSION = 0;
    /**
     * Built from the three version parts, giving "V5.0.0".
     */
    public static final String APP_VER = "V" + APP_MAIN_VERSION + "." + APP_MINOR_VERSION
            + "." + APP_BUILD_VERSION;
    public static final int APP_VER_CODE = 500;

    public static final int GALLERY_VERSION = 2;

    public static final String FUN_DATABASE_NAME = "Fun_DB";

    // ============ common constants =======
    // file extensions and their mime types, same order
    public static final StringBuilder FILE_ENDING = new StringBuilder().append("png ;gif ;jpg ;jpeg;bmp ;")
            .append("fsx ;fun ;3gp ;mp4 ;").append("mp3 ;wav ;ogg ;mid ;midi;amr ;m4a ;")
            .append("jar ;zip ;rar ;gz  ;").append("txt ;xml ;ini ;").append("htm ;html;")
            .append("apk ;");
    /**
     * Same order as FILE_ENDING, 26 entries each; every extension there takes five characters
     * (padded to four plus ';'), so the extension at character offset 5k pairs with entry k, e.g.
     * "jpg " at offset 10 pairs with "image/jpg".
     */
    public static final String[] FILE_ENDING_MIMETYPE = new String[] {
            "image/png", "image/gif", "image/jpg", "image/jpeg", "image/bmp",
            "video/fsx", "video/fun", "video/3gpp", "video/mpeg",
            "audio/mpeg", "audio/wav", "audio/x-ogg", "audio/mid", "audio/midi", "audio/amr",
            "audio/mp4",
            "application/java-archive", "application/zip", "application/x-rar-compressed",
            "application/gzip",
            "text/plain", "text/html",
            "text/plain", "text/html", "text/html", "application/vnd.android.package-archive",};

    public final static String MIME_APK = "application/vnd.android.package-archive";

    /** rtsp经本地流转发器(127.0.0.1:10020)播放; 本构建不带转发器 */
    public static final boolean USE_STREAMER = false;

    public static final int APN_ANY = 0;
    public static final int APN_WAP = 1;
    public static final int APN_NET = 2;

    // ======= network type ===============
    public static final int NET_INTERNET = 0;
    public static final int NET_PROXY = 1;

    public static final int NET_CARRIER_WIFI = 0;
    public static final int NET_CARRIER_MOBILE = 1;
}
