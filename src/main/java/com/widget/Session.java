/*
 * Holds the logged-in user in a lazily built process-wide singleton whose fields are restored from
 * Prefers on first access and written back by cacheUser, cacheNick and cacheMobileStatus. The
 * static helpers read token and uid through get(), so a stored login counts as logged in from the
 * first call. It also runs the periodic file-cache expiry and keeps the cache size split between
 * Gallery's in-memory counter and a stored pref. A string-keyed map lets callers hand objects to
 * each other; entries stay until removed, so readers should take them with remove set.
 */
package com.widget;

import com.widget.image.Gallery;
import com.widget.util.FileIO;
import com.widget.util.Helper;

import java.io.File;
import java.util.HashMap;

public class Session {

    public User user;
    public String userToken;
    /**
     * -1 means no user; logout resets to it.
     */
    public long userId = -1;
    private static Session _session;
    HashMap<String, Object> mSessionContext = new HashMap<String, Object>();

    private Session() {
    }

    public static Session get() {
        if (_session == null) {
            synchronized (Session.class) {
                if (_session == null) {
                    // The session is filled from prefs before it is assigned to _session, so the
                    // instance handed out has already restored any stored login.
                    Session session = new Session();
                    session.cacheDefaultUser();
                    _session = session;
                }
            }
        }
        return _session;
    }

    public static boolean logined() {
        // A restored user without a token pref gets "token_unknow", so it still counts as logged
        // in.
        return get().userToken != null;
    }

    public static String getToken() { return get().userToken; }

    public static long getUid() {
        return get().userId;
    }

    public static boolean isSelf(long uid) {
        return get().userId == uid;
    }

    /**
     * Only the fields and the "Pass" and platform id prefs are reset. The other cached prefs stay.
     */
    public void logout() {
        userId = -1;
        userToken = null;
        user = null;
        Prefers prefers = Prefers.getPrefers();
        prefers.setValue("Pass", null);
        prefers.setValue(Prefers.IND_PLAT_ID, null);
        Logger.d( "himov logout");
    }

    /**
     * 由于昵称变了，因此需要localUser 更新昵称
     */
    public void cacheNick(String nick_name) {
        // Requires a user; the nick goes both into user and into the "Nick" pref that
        // cacheDefaultUser reads back.
        user.nick_name = nick_name;
        Prefers.getPrefers().setValue("Nick", user.nick_name);
    }

    public void cacheMobileStatus(boolean mobile_status) {
        // true maps to 1 and false to 0, the value isMobileBind and User.getMobile compare with 1.
        user.mobile_status = mobile_status ? 1 : 0;
        Prefers.getPrefers().setValue(Prefers.IND_USER_MOBILE_STATUS, user.mobile_status);
    }

    public boolean isMobileBind() {
        return user != null && user.mobile_status == 1;
    }

    public synchronized void cacheUser(User user) {
        // Token, user and id are taken from the argument before prefs are touched; a null token is
        // only logged, and logined() then returns false.
        this.userToken = user.token;
        this.user = user;
        userId = this.user.id;
        if (userToken == null) {
            Logger.w("cacheUser find invalid value id="
                    + user.id + ";token=" + this.userToken
                    + ";user=" + user.user);
        }
        Prefers prefers = Prefers.getPrefers();
        long lastUid = prefers.getValue("Uid", 0);
        // Set only when a different, positive uid was stored before.
        if (lastUid != user.id && lastUid > 0) {
            prefers.setValue(Prefers.IND_WEBVIEW_CLEAN_COOKIE, 1);
        }
        prefers.setValue("Uid", user.id);
        prefers.setValue("Nick", user.nick_name);
        prefers.setValue("UToken", this.userToken);
        prefers.setValue(Prefers.IND_USER_MOBILE_STATUS, user.mobile_status);
        prefers.saveAccount(user.user, user.pw, "88", "88");
        prefers.setValue(Prefers.IND_LOGIN_PROFILE, user.avatar_url);
        // The platform id pref is always overwritten, possibly with null, but the four platform
        // token prefs change only when it is non-null.
        prefers.setValue(Prefers.IND_PLAT_ID, user.platformId);
        if (user.platformId != null) {
            prefers.setValue(Prefers.IND_PLAT_ACCESS_TOKEN, user.platformAccessToken);
            prefers.setValue(Prefers.IND_PLAT_REFRESH_TOKEN, user.platformRefreshToken);
            prefers.setValue(Prefers.IND_PLAT_OPEN_ID, user.platformOpenid);
            prefers.setValue(Prefers.IND_PLAT_UNION_ID, user.platformUnionID);
        }
    }

    private void cacheDefaultUser() {
        Prefers prefers = Prefers.getPrefers();
        String[] account = prefers.getLoginAccount();
        // Restores when both account name and password exist, or when the platform id, access
        // token and open id all hold values.
        if ((account[0] == null || account[1] == null)
                && (prefers.getValue(Prefers.IND_PLAT_ID) == null
                || prefers.getValue(Prefers.IND_PLAT_ACCESS_TOKEN) == null
                || prefers.getValue(Prefers.IND_PLAT_OPEN_ID) == null)) {
            Logger.d("no cached default user to use...");
            return;
        }
        // Missing prefs fall back to token "token_unknow" and id -1.
        User localUser = new User();
        localUser.token = prefers.getValue("UToken", "token_unknow");
        localUser.id = prefers.getValue("Uid", -1);
        localUser.nick_name = prefers.getValue("Nick");
        localUser.user = account[0];
        localUser.pw = account[1];
        localUser.mobile_status = prefers.getValue(Prefers.IND_USER_MOBILE_STATUS, 0);

        localUser.platformId = prefers.getValue(Prefers.IND_PLAT_ID);
        // Platform tokens are read only when a platform id is stored.
        if (localUser.platformId != null) {
            localUser.platformAccessToken = prefers.getValue(Prefers.IND_PLAT_ACCESS_TOKEN);
            localUser.platformRefreshToken = prefers.getValue(Prefers.IND_PLAT_REFRESH_TOKEN);
            localUser.platformOpenid = prefers.getValue(Prefers.IND_PLAT_OPEN_ID);
            localUser.platformUnionID = prefers.getValue(Prefers.IND_PLAT_UNION_ID);
        }
        localUser.avatar_url = prefers.getValue(Prefers.IND_LOGIN_PROFILE);
        user = localUser;
        userToken = user.token;
        userId = user.id;
        if (Logger.isDebug())
            Logger.d("cacheDefaulutUser...." + userId);

    }

    /**
     * A negative expire means automatic mode: the age limit is chosen from free external storage
     * and the sweep is skipped if the last one ran less than half that limit ago; a non-negative
     * expire sweeps at once.
     */
    public void checkCacheExpire(long expire) {
        if (expire < 0) {
            long lastCheckTime = Prefers.getPrefers().getLongValue("60", 0L);
            // Free storage below 0x40000000 as reported by Helper gives 43200000 ms (12 hours),
            // otherwise 2592000000 ms (30 days), so a 30-day limit sweeps at most every 15 days.
            expire = Helper.getAvailableExternalMemorySize() < 0x40000000L ? 43200000L : 2592000000L;
            // Math.abs means a last-check time far in the future, as after a clock change, also
            // lets the sweep run.
            if (Math.abs(System.currentTimeMillis() - lastCheckTime) < expire / 2) return;
        }
        Logger.d("checkcCacheExpire ....time interval...."+expire);
        long time = System.currentTimeMillis();
        // The time is stored before clearing, so the next automatic call measures from this run.
        Prefers.getPrefers().setValue("60", time);
        int n = 0;
        {
            // The temp dir is swept only when CACHE_DIR_TMP is not the same object as CACHE_DIR,
            // and its result is not added to n.
            if (LibApp.CACHE_DIR_TMP != LibApp.CACHE_DIR) {
                // the temporary cache never keeps files longer than 12 hours
                long smallExpire = 43200000L > expire ? expire : 43200000L;
                FileIO.clearExpire(new File(LibApp.CACHE_DIR_TMP), time, smallExpire);
            }
            // n, the value returned for the main cache dir, becomes the stored cache size.
            n += FileIO.clearExpire(new File(LibApp.CACHE_DIR), time, expire);
        }
        resetFileCacheSize(n);
    }

    public void resetFileCacheSize(int n) {
        // A negative n folds the counter into the stored total: SIZE_LOADED 300 and stored 1000
        // give 1300; in every case the counter then restarts at 0.
        if (n < 0) {
            n = Gallery.get().SIZE_LOADED + Prefers.getPrefers().getValue(Prefers.IND_CACHE_FILE_SIZE, 0);
        }
        Gallery.get().SIZE_LOADED = 0;
        Prefers.getPrefers().setValue(Prefers.IND_CACHE_FILE_SIZE, n);
    }

    public int getFileCacheSize() {
        // The stored total plus whatever Gallery counted since the last reset.
        return Gallery.get().SIZE_LOADED + Prefers.getPrefers().getValue(Prefers.IND_CACHE_FILE_SIZE, 0);
    }

    public void clearSession() {
        if (mSessionContext != null) mSessionContext.clear();
    }
    ///////////session 中的数据, 如果不要接管data的内存，请以清空，都需要再使用后清空，否则会无限制的占用内存//////
    public Object get(String key, boolean remove) {
        // Though instance methods, these act on the singleton's map through get(); remove true
        // takes the entry out as it is read.
        if (remove)
            return get().mSessionContext.remove(key);
        else
            return get().mSessionContext.get(key);
    }

    public int getInt(String key, boolean remove) {
        Object obj;
        if (remove)
            obj = get().mSessionContext.remove(key);
        else
            obj = get().mSessionContext.get(key);
        // The stored value must be an Integer or the cast throws ClassCastException; a missing key
        // gives 0.
        if (obj != null) return (Integer) obj;
        else return 0;

    }
    
    public boolean getBoolean(String key, boolean remove) {
        Object obj;
        if (remove)
            obj = get().mSessionContext.remove(key);
        else
            obj = get().mSessionContext.get(key);
        // Missing or non-Boolean values read as false.
        if (obj != null && obj instanceof Boolean) return (Boolean) obj;
        else return false;
    }

    public void set(String key, Object value) {
        // A null value deletes the key, so the map never holds null.
        if (value == null) {
            get().mSessionContext.remove(key);
        } else {
            get().mSessionContext.put(key, value);
        }
    }

    public void setBool(String key) { get().mSessionContext.put(key, true); }

    public boolean consumeBool(String key) {
        // Reports presence, not value: after set(key, false), consumeBool(key) returns true and
        // removes the entry.
        return get().mSessionContext.remove(key) != null;
    }

    public static void remove(String key) {
        get().mSessionContext.remove(key);
    }
}
