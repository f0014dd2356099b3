/*
 * Supplies the app's hooks for GenericService. Crypt metadata is loaded lazily and kept in the
 * static CryptMeta.Using, so every instance shares it until aotoRefreshAesKey clears it. Auto
 * login replays the credentials held in the Session user. A forced upgrade downloads the APK on
 * the GlobalHandler and installs it only when its signatures match the running app.
 */
package com.quatanix.rmi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.quatanix.common.IntentFactory;
import com.quatanix.common.ResLoadExecutable;
import com.quatanix.model.Version;
import com.widget.GlobalHandler;
import com.widget.LibApp;
import com.widget.Session;
import com.widget.User;
import com.widget.ViewHelper;
import com.widget.crypt.AESCryptPython;
import com.widget.crypt.CryptMeta;
import com.widget.service.GenericService;
import com.widget.support.AlertDlgProgress;
import com.widget.support.BaseActivity;

import java.util.Arrays;

public class AppGenericService extends GenericService {

    /**
     * 喜欢的 业务返回码
     */
    public static final int SEV_CODE_LIKED = 101202;
    /**
     * 取消喜欢的 业务返回码
     */
    public static final int SEV_CODE_UNLIKED = 101402;


    @Override
    protected CryptMeta getUrlSalt() {
        // Fetches from the server only when nothing is cached. If loadCryptMeta returns null,
        // Using stays null and the next call tries again.
        if(CryptMeta.Using==null) {
            AppService appService = new AppService();

            CryptMeta cryptMeta = appService.loadCryptMeta();
            if(cryptMeta!=null) {
                //从服务端加载获取盐值 并设置加密和解密的盐值
                AESCryptPython.getInstance(cryptMeta.s);
                cryptMeta.s = null;//清理

                CryptMeta.Using = cryptMeta;//激活
            }
        }
        return CryptMeta.Using;
    }

    @Override
    protected boolean aotoRefreshAesKey() {
        // Clearing the cache forces getUrlSalt to fetch again, so the result shows whether a fresh
        // fetch succeeded.
        CryptMeta.Using = null;//加密信息清理
        return getUrlSalt()!=null;
    }


    @Override
    protected boolean autoLogin() {
        User user = Session.get().user;
        if(user!=null) {
            UserService service = new UserService();
            User u = null;
            // Username and password take precedence. Platform login is tried only when platformId,
            // platformAccessToken and platformOpenid are all set.
            if(user.user!= null && user.pw!=null){
                u = service.login(user.user, user.pw);
            }else  if(user.platformId!=null && user.platformAccessToken!=null && user.platformOpenid!=null){
                //按第三方平台登录
                u = service.regWithPlatform(user.platformId, user.platformOpenid, user.platformUnionID,
                        user.platformAccessToken, user.platformRefreshToken, user.nick_name, null);
            }

            // If no credentials are present or the login returns null, the session is left
            // unchanged and false is returned.
            if(u!=null){
                //重新登录成功后更新内存中的用户信息
                Session.get().cacheUser(u);
                return true;//成功登录
            }
        }
        return false;
    }


    @Override
    protected void forceUpgrade() {
        final AppService service = new AppService();
        final Version ver  = service.checkVer();
        // Without a version, or without a download url, no upgrade is attempted.
        if(ver==null || ver.url==null) return;

        GlobalHandler.get().post(new Runnable(){
            @Override
            public void run() {
                //升级
                final String pkg = LibApp.CACHE_DIR_TMP+"/upgrade.apk";
                // The upgrade is skipped silently when the top activity has no window focus.
                if(!BaseActivity.getTop().hasWindowFocus()) return;
                AlertDlgProgress progress = new AlertDlgProgress(BaseActivity.getTop());
                progress.start(new ResLoadExecutable (new String[] {ver.url},new String[] { pkg }) {
                    @Override
                    protected void onComplete(boolean canceled, boolean success) {
                        // The install runs only after a successful download whose signatures match
                        // those of the installed app.
                        if (success && sameSigner(BaseActivity.getTop(), pkg)) {
                            ViewHelper.installApk(BaseActivity.getTop(), pkg);
                        }
                    }
                }.setTitle("新版本,升级加载中"));
            }
        });
    }

    /**
     * Compares the signature arrays element by element, in order. Missing archive info, missing
     * signatures or an unknown package name all give false.
     */
    private static boolean sameSigner(Context ctx, String apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk, PackageManager.GET_SIGNATURES);
            PackageInfo self = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || self.signatures == null) return false;
            return Arrays.equals(archive.signatures, self.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void forwardLoginActivity() {
        BaseActivity.getTop().startActivity(IntentFactory.goLogin());
    }
}
